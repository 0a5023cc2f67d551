/*
 * Engine and conversation handles come from one shared counter and exist only in this shadow's
 * maps.
 */
package com.valvonia.cascaron.stubs;

import com.google.ai.edge.litertlm.LiteRtLmJniException;
import com.google.ai.edge.litertlm.NoRepeatNgramConfig;
import com.google.ai.edge.litertlm.RepetitionPenaltyConfig;
import com.google.ai.edge.litertlm.SamplerConfig;
import com.google.ai.edge.litertlm.ThinkingConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in del motor nativo de LiteRT-LM (un LLM en el dispositivo, que no se reconstruye): la
 * capa JNI de la biblioteca, contestada en Java para que su propio código (Engine, Conversation,
 * el JSON de mensajes y herramientas) corra como en un dispositivo. El motor exige que exista el
 * archivo del modelo. A un mensaje del usuario responde con una llamada, sin argumentos, a cada
 * herramienta ofrecida cuyo nombre aparece en el texto, en el orden de las herramientas; si no
 * aparece ninguna, con una frase corta hecha con ese texto. Una conversación cuyo motor ya se cerró
 * falla, como falla el nativo.
 */
@Implements(className = "com.google.ai.edge.litertlm.LiteRtLmJni", isInAndroidSdk = false)
public class SombraLiteRtLm {

    private final AtomicLong siguiente = new AtomicLong(1);
    private final Map<Long, String> motores = new ConcurrentHashMap<>();
    /** Conversación → nombres de sus herramientas. */
    private final Map<Long, List<String>> conversaciones = new ConcurrentHashMap<>();
    /** Conversación → su motor. */
    private final Map<Long, Long> motorDe = new ConcurrentHashMap<>();

    /**
     * Only the model path is checked and the backend is stored; the model file is never read, and
     * every other setting is ignored.
     */
    @Implementation
    public long nativeCreateEngine(String modelPath, String backend, String vision, String audio, int a, int b,
            String cacheDir, boolean c, Boolean d, String e, String f, String g, int h, int i, int j, int k,
            Boolean l, Integer m) {
        if (modelPath == null || !new File(modelPath).isFile()) {
            throw new LiteRtLmJniException("modelo no encontrado: " + modelPath);
        }
        long id = siguiente.getAndIncrement();
        motores.put(id, backend);
        return id;
    }

    @Implementation
    public void nativeDeleteEngine(long engine) {
        motores.remove(engine);
    }

    @Implementation
    public long nativeCreateConversation(long engine, SamplerConfig sampler, String messagesJson, String toolsJson,
            String channelsJson, String extraContextJson, boolean a, Boolean b, String c, String d, String e,
            boolean f, int g, ThinkingConfig thinking, boolean h, Boolean i, Integer j) throws JSONException {
        if (!motores.containsKey(engine)) throw new LiteRtLmJniException("motor cerrado");
        List<String> nombres = new ArrayList<>();
        JSONArray tools = new JSONArray(toolsJson == null || toolsJson.isEmpty() ? "[]" : toolsJson);
        for (int n = 0; n < tools.length(); n++) {
            JSONObject fn = tools.getJSONObject(n).optJSONObject("function");
            if (fn != null) nombres.add(fn.optString("name"));
        }
        long id = siguiente.getAndIncrement();
        conversaciones.put(id, nombres);
        motorDe.put(id, engine);
        return id;
    }

    @Implementation
    public void nativeDeleteConversation(long conversation) {
        conversaciones.remove(conversation);
        motorDe.remove(conversation);
    }

    /**
     * The sampler, the thinking settings and the messages given at creation do not change the
     * reply; only the text parts of this message and the tool names count. Tool calls always have
     * empty arguments.
     */
    @Implementation
    public String nativeSendMessage(long conversation, String messageJson, String extraContextJson, Integer a,
            RepetitionPenaltyConfig b, NoRepeatNgramConfig c, int[] d, int e, ThinkingConfig f, int g, String h)
            throws JSONException {
        List<String> nombres = conversaciones.get(conversation);
        if (nombres == null) throw new LiteRtLmJniException("conversación cerrada");
        if (!motores.containsKey(motorDe.get(conversation))) throw new LiteRtLmJniException("motor cerrado");
        StringBuilder texto = new StringBuilder();
        JSONArray partes = new JSONObject(messageJson).optJSONArray("content");
        for (int n = 0; partes != null && n < partes.length(); n++) {
            texto.append(partes.getJSONObject(n).optString("text"));
        }
        JSONArray llamadas = new JSONArray();
        for (String nombre : nombres) {
            if (!nombre.isEmpty() && texto.indexOf(nombre) >= 0) {
                llamadas.put(new JSONObject().put("type", "function").put("function",
                        new JSONObject().put("name", nombre).put("arguments", new JSONObject())));
            }
        }
        JSONArray contenido = new JSONArray();
        if (llamadas.length() == 0) {
            contenido.put(new JSONObject().put("type", "text").put("text", "No sé hacer «" + texto + "»."));
        }
        return new JSONObject().put("role", "model").put("content", contenido).put("tool_calls", llamadas).toString();
    }
}
