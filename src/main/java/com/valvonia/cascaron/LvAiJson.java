package com.valvonia.cascaron;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LvAiJson — la frontera de texto de la IA on-device: el catalogo de modelos
 * (Gemma 4), las descripciones de herramientas y el fallback en lenguaje
 * natural. Todo TEXTO+JSON puro, sin Android ni red.
 */
public final class LvAiJson {

    public static final String E2B = "gemma-4-e2b";
    public static final String E4B = "gemma-4-e4b";

    private LvAiJson() {}

    /** Archivo canonico del modelo; null si el id no se reconoce. */
    public static String fileFor(String modelo) {
        if (E2B.equals(modelo)) return "gemma-4-E2B-it.litertlm";
        if (E4B.equals(modelo)) return "gemma-4-E4B-it.litertlm";
        return null;
    }

    /** URL fija de descarga (litert-community en HuggingFace); null si el id no se reconoce. */
    public static String urlFor(String modelo) {
        if (E2B.equals(modelo))
            return "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm";
        if (E4B.equals(modelo))
            return "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/main/gemma-4-E4B-it.litertlm";
        return null;
    }

    /** Tamano ESPERADO del modelo en bytes. -1 si el id no se reconoce. */
    public static long expectedBytes(String modelo) {
        // These are exact byte counts. For example, 2,588,147,712 / 1024³ ≈ 2.41.
        if (E2B.equals(modelo)) return 2_588_147_712L;   // 2,41 GB
        if (E4B.equals(modelo)) return 3_659_530_240L;   // 3,41 GB
        return -1L;
    }

    /** Acelerador del motor: solo "cpu" elige CPU; el resto (vacio,
     *  desconocido) cae a GPU. */
    public static String normBackend(String b) {
        String s = b == null ? "" : b.trim();
        // A null, blank or unknown value selects "gpu". The match ignores case, so " CPU " gives
        // "cpu".
        return "cpu".equalsIgnoreCase(s) ? "cpu" : "gpu";
    }

    /**
     * Convierte el catalogo de tools en descriptores declarativas
     * (name/description/parameters). Los parameters pasan TAL CUAL; si faltan
     * se sustituyen por un schema vacio sin-argumentos y la entrada se conserva.
     *
     * @param toolsJson JSON array [{name,description,parameters}, ...].
     * @return lista de descriptores {"name","description","parameters"} (cada
     *         uno serializado a String) en el mismo orden de entrada.
     */
    public static List<String> toolDescriptions(String toolsJson) {
        List<String> out = new ArrayList<>();
        // A null or blank catalog returns an empty list without parsing.
        if (toolsJson == null || toolsJson.trim().isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(toolsJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                // Array items that are not objects are skipped without stopping the loop.
                if (m == null) continue;
                String name = m.optString("name", "");
                if (name.isEmpty()) continue;  // sin nombre no hay tool que nombrar
                JSONObject tool = new JSONObject();
                tool.put("name", name);
                tool.put("description", m.optString("description", ""));
                JSONObject params = m.optJSONObject("parameters");
                // A "parameters" value that is not an object is treated the same as a missing one.
                if (params == null) {
                    // sin parameters → schema vacio sin-argumentos (valido).
                    params = new JSONObject();
                    params.put("type", "object");
                    params.put("properties", new JSONObject());
                }
                tool.put("parameters", params);
                out.add(tool.toString());
            }
        } catch (JSONException ignore) { /* JSON malformado → lo acumulado hasta ahi */ }
        return out;
    }

    /**
     * Fallback • system prompt: guia al modelo a convertir la orden del usuario
     * en calls de las herramientas disponibles.
     *
     * @param ctxJson {"lang":"es","modules":[{"id","titulo"},...]} — la lista
     *                de modulos es opcional.
     */
    public static String systemPrompt(String ctxJson) {
        String lang = "es";
        StringBuilder mods = new StringBuilder();
        try {
            // A null or empty context parses as "{}", so the language defaults to "es" and the
            // module list stays empty.
            JSONObject c = new JSONObject(ctxJson == null || ctxJson.isEmpty() ? "{}" : ctxJson);
            lang = c.optString("lang", "es");
            JSONArray arr = c.optJSONArray("modules");
            if (arr != null) {
                // At most the first 200 modules go into the prompt. Entries that are not objects
                // are skipped, and no separator is added for them.
                for (int i = 0; i < arr.length() && i < 200; i++) {
                    JSONObject m = arr.optJSONObject(i);
                    if (m == null) continue;
                    if (mods.length() > 0) mods.append(", ");
                    mods.append(m.optString("id")).append('=').append(m.optString("titulo"));
                }
            }
        } catch (JSONException ignore) {}
        return "Eres el asistente local de Les vencimos (sin internet). Idioma: " + lang + "."
                + " Convierte la orden del usuario en llamadas a las herramientas disponibles, en orden."
                + " Si no encaja ninguna, responde con una frase corta. Módulos: " + mods;
    }

    /**
     * Serializa el resultado del agente:
     * {"calls":[{name,args},...], "reply":"frase opcional"}. "reply" SOLO va
     * si no es null ni vacio.
     *
     * @param names nombres de los calls, en orden (vacio = texto puro).
     * @param argsList argumentos por posicion ({} por defecto si falta uno;
     *                 Maps/Lists anidados convertidos a JSONObject/JSONArray).
     * @param reply frase corta para el usuario.
     */
    public static String result(List<String> names, List<Map<String, Object>> argsList, String reply) {
        try {
            JSONObject out = new JSONObject();
            JSONArray calls = new JSONArray();
            for (int i = 0; i < names.size(); i++) {
                JSONObject c = new JSONObject();
                c.put("name", names.get(i));
                // If argsList is shorter than names, each call past its end gets an empty args
                // object. A null entry also gets one.
                Map<String, Object> args = i < argsList.size() ? argsList.get(i) : null;
                c.put("args", args == null ? new JSONObject() : toJson(args));
                calls.put(c);
            }
            out.put("calls", calls);
            // The reply is stored trimmed. A reply of only whitespace is left out.
            if (reply != null && !reply.trim().isEmpty()) out.put("reply", reply.trim());
            return out.toString();
        } catch (JSONException e) {
            return error("serialize");
        }
    }

    /** Convierte un valor de arg (map/list/escalar) a JSON, recursivamente. */
    @SuppressWarnings("unchecked")
    private static Object wrap(Object v) throws JSONException {
        // A null value becomes JSONObject.NULL, so the key stays in the output as JSON null
        // instead of being dropped.
        if (v == null) return JSONObject.NULL;
        if (v instanceof Map) return toJson((Map<String, Object>) v);
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object item : (List<?>) v) a.put(wrap(item));
            return a;
        }
        // escalar: Number/Boolean/String tal cual; todo lo demas → String.
        if (v instanceof Number || v instanceof Boolean || v instanceof String) return v;
        // Any other type, such as a Character or an enum, is sent as its String.valueOf text.
        return String.valueOf(v);
    }

    private static JSONObject toJson(Map<String, Object> m) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Object> e : m.entrySet()) o.put(e.getKey(), wrap(e.getValue()));
        return o;
    }

    /** {"error":"..."} para el JS. */
    public static String error(String msg) {
        // If building the object fails, a fixed literal keeps the output valid JSON.
        try { return new JSONObject().put("error", msg == null ? "error" : msg).toString(); }
        catch (JSONException e) { return "{\"error\":\"error\"}"; }
    }

    /** Cita un String para JS con comillas, null-safe (JSONObject.quote de org.json). */
    public static String js(String s) {
        // A null input gives the bare JS literal null, without quotes.
        return s == null ? "null" : JSONObject.quote(s);
    }

    /**
     * Lector de expedientes — MIME a usar para el archivo elegido: conserva
     * PDF/imagen/ZIP/binario; si no, lo deduce de la extension del nombre.
     */
    public static String lectorMime(String mime, String fileName) {
        if (mime != null) {
            // The type is lowercased, so "Application/PDF" is accepted and comes back as
            // "application/pdf".
            String value = mime.toLowerCase(Locale.ROOT);
            if (value.equals("application/pdf")
                    || value.startsWith("image/")
                    || value.equals("application/zip")
                    || value.equals("application/octet-stream")) {
                return value;
            }
        }
        // A null name falls through every check to the generic binary type.
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".webp")) return "image/webp";
        // Extension desconocida → binario generico.
        return "application/octet-stream";
    }

    /**
     * Selector del Explorador nativo: traduce la lista "accept" de la web
     * (extensiones y tipos MIME) a tipos MIME, sin usar el comodin de todo
     * tipo; con binario y texto como comodines minimos de compatibilidad.
     */
    public static String[] chooserMimes(String[] accept) {
        // The set drops duplicates repeated across entries and keeps the order in which types were
        // first seen.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (accept != null) {
            for (String item : accept) {
                if (item == null) continue;
                // One accept entry may hold several comma-separated types, as in ".zip,.json".
                for (String raw : item.split(",")) {
                    String token = raw.trim().toLowerCase(Locale.ROOT);
                    if (token.isEmpty() || token.equals("*/*")) continue;
                    if (token.startsWith(".")) {
                        // This matches any dot token ending in ".json", such as ".geo.json". JSON
                        // is also offered as plain text and as a generic binary.
                        if (token.endsWith(".json")) {
                            out.add("application/json");
                            out.add("text/plain");
                            out.add("application/octet-stream");
                        } else if (token.equals(".zip")) {
                            out.add("application/zip");
                            out.add("application/octet-stream");
                        } else if (token.equals(".html") || token.equals(".htm")) {
                            out.add("text/html");
                            out.add("application/octet-stream");
                        } else {
                            out.add("application/octet-stream");
                        }
                    } else if (token.contains("/")) {
                        out.add(token);
                        // JSON tambien se ofrece como binario desconocido.
                        if (token.equals("application/json") || token.equals("text/json")) {
                            out.add("application/octet-stream");
                        }
                    }
                }
            }
        }
        if (out.isEmpty()) {
            out.add("application/octet-stream");
            out.add("text/plain");
        }
        return out.toArray(new String[0]);
    }
}
