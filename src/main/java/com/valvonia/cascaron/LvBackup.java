/*
 * Gathers each module's JSON data file, the app-prefs file and a localStorage snapshot into one
 * payload, removes secret keys from it, and writes it as JSON to a public Downloads subfolder so
 * that a later install can find it and restore it. buildPayload builds the object. writePublicJson
 * stores it through MediaStore first and then as a direct File copy. readPublicJson reads it back
 * from the File first and from MediaStore second, shouldOfferRestore decides whether to prompt,
 * and applyRestore and localStorageRestoreJs put the data back. State shared between calls lives
 * in the lv_backup SharedPreferences: the install id, the last MediaStore URI, and the escrito
 * stamps of the declined copy and of the restored copy.
 */
package com.valvonia.cascaron;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <b>Respaldo universal</b>: los datos de módulo, appPrefs y un snapshot de
 * localStorage se reúnen en <code>valvonia-datos.json</code> y se escriben a
 * la carpeta pública <code>Descargas/Les vencimos/</code>.
 * <br><br>
 * La carpeta <em>pública</em> sobrevive al desinstalar la app, así una
 * reinstalación puede ofrecer recuperar la última copia escrita.
 */
public final class LvBackup {

    /**
     * Private constructor, because every member is static and the class is never instantiated.
     */
    private LvBackup() {}

    private static final String TAG = "LvBackup";

    /** Ruta RELATIVA de la carpeta pública. */
    public static final String FOLDER = "Les vencimos";

    /** RELATIVE_PATH de MediaStore para esa carpeta. */
    private static final String REL_PATH = Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER;

    /** Nombre del fichero único que contiene todo. */
    public static final String FILE_NAME = "valvonia-datos.json";

    /** Identificador de formato. */
    public static final String LV_FORMAT = "valvonia-datos-v1";

    /**
     * Preference file name; every access goes through prefs(), so all callers share one file.
     */
    private static final String PREFS = "lv_backup";
    /**
     * URI of the last MediaStore row written; findDownloadUri tries it before it searches by name.
     */
    private static final String KEY_URI = "publicUri";
    /**
     * escrito stamp of the copy the user declined; shouldOfferRestore will not offer a copy whose
     * stamp is the same or earlier.
     */
    private static final String KEY_DECLINED_ESCRITO = "declinedEscrito";
    /**
     * escrito stamp of the last restored copy; it suppresses offers in the same way as the
     * declined stamp.
     */
    private static final String KEY_RESTORED_ESCRITO = "restoredEscrito";
    /**
     * Random UUID for this install, embedded in every payload so that shouldOfferRestore can tell
     * this install's own copy from a copy written by another install.
     */
    private static final String KEY_INSTALL_ID = "installId";
    private static final String KEY_OFFERED = "offerCheckedThisLaunch";

    /**
     * Claves cuyo valor es un secreto y <b>jamás</b> entra al JSON ni a la
     * carpeta pública (un PIN de la caja fuerte, etc.). Match exacto,
     * case-insensitive, a cualquier profundidad.
     */
    private static final String[] SECRET_KEYS = {
        "pin", "pinLocal", "nuevoPin", "password", "pass", "clave",
        "secret", "secrets", "intimidadPin", "cajaFuertePin",
        "lv-pin", "lvPin", "caja_fuerte", "intimidad", "intimidad_pin",
        "cajaFuerte", "caja-fuerte"
    };

    /**
     * Uses the application context, so calls from any Activity or Service reach the same
     * preferences file.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Creates and stores a random id on first use, and every later call returns the stored value.
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so a
     * second call in the same process gets the same id.
     */
    public static String getOrCreateInstallId(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String id = p.getString(KEY_INSTALL_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            p.edit().putString(KEY_INSTALL_ID, id).apply();
        }
        return id;
    }

    /**
     * Local time with the zone offset appended. formatEscritoHuman depends on this layout: the
     * date in characters 0 to 9 and the hours and minutes in characters 11 to 15.
     */
    public static String nowIso() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getDefault());
        return f.format(new Date());
    }

    // ===== Scrub de secretos =====

    public static boolean isSecretKey(String key) {
        // A null key is never secret. The match is exact and case-insensitive, so "PIN" and
        // "Clave" match, but "pinCode" does not.
        if (key == null) return false;
        for (String s : SECRET_KEYS) {
            if (s.equalsIgnoreCase(key)) return true;
        }
        return false;
    }

    /**
     * Returns a new scrubbed copy for objects and arrays, recursing into every value, and returns
     * strings, numbers, booleans and null unchanged. Arrays keep every element; only object keys
     * are filtered. Example: {"a":1,"Pin":"x","list":[{"pass":"y"}]} becomes {"a":1,"list":[{}]}.
     */
    public static Object scrubSecrets(Object v) {
        if (v == null || v == JSONObject.NULL) return v;
        try {
            if (v instanceof JSONObject) {
                JSONObject src = (JSONObject) v;
                JSONObject out = new JSONObject();
                for (Iterator<String> it = src.keys(); it.hasNext();) {
                    String k = it.next();
                    if (isSecretKey(k)) continue;
                    out.put(k, scrubSecrets(src.opt(k)));
                }
                return out;
            } else if (v instanceof JSONArray) {
                JSONArray src = (JSONArray) v;
                JSONArray out = new JSONArray();
                for (int i = 0; i < src.length(); i++) {
                    out.put(scrubSecrets(src.opt(i)));
                }
                return out;
            }
        } catch (Exception e) {
            Log.w(TAG, "scrub", e);
        }
        return v;
    }

    //  Construcción del payload

    public static JSONObject buildPayload(Context ctx, ModuleStore mods,
                                          JSONObject localStorageSnapshot) throws Exception {
        // Top-level shape: lv is the format tag every reader checks, escrito is the write time
        // used to order offers, then app, modulos and datos.
        JSONObject payload = new JSONObject();
        payload.put("lv", LV_FORMAT);
        payload.put("escrito", nowIso());

        JSONObject app = new JSONObject();
        app.put("package", BuildConfig.APPLICATION_ID);
        app.put("versionName", BuildConfig.VERSION_NAME);
        app.put("versionCode", BuildConfig.VERSION_CODE);
        // app.installId is the value that shouldOfferRestore compares with the id of the install
        // reading the file.
        app.put("installId", getOrCreateInstallId(ctx));
        payload.put("app", app);

        // Without a ModuleStore, modulos is an empty array and datos holds only _localStorage, if
        // a snapshot was given.
        payload.put("modulos", mods != null ? mods.listModules() : new JSONArray());

        JSONObject datos = new JSONObject();
        if (mods != null) {
            File dir = mods.getDataDir();
            File[] files = dir != null ? dir.listFiles() : null;
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    // Only visible .json files are read. The module id is the name minus the
                    // five-character ".json" suffix, so "notas.json" gives "notas".
                    if (!name.endsWith(".json") || name.startsWith(".")) continue;
                    // app-prefs.json is stored separately under _appPrefs below, so it is not
                    // treated as a module.
                    if ("app-prefs.json".equals(name)) continue; 
                    String id = name.substring(0, name.length() - 5);
                    // Ids that ModuleStore.validId rejects are skipped; applyRestore applies the
                    // same check when writing back.
                    if (!mods.validId(id)) continue;
                    try {
                        String raw = mods.readData(id);
                        if (raw == null) continue;
                        String t = raw.trim();
                        // Text that starts with "[" is parsed as an array and anything else as an
                        // object. A file that is neither throws, is logged and is skipped, and the
                        // rest of the payload is still built.
                        Object val = t.startsWith("[") ? new JSONArray(t) : new JSONObject(t);
                        datos.put(id, scrubSecrets(val));
                    } catch (Exception e) {
                        Log.w(TAG, "dato " + id, e);
                    }
                }
            }
            try {
                // Read from filesDir/data/app-prefs.json, the same path applyRestore writes. It
                // sits inside the mods != null block, so without a ModuleStore it is left out.
                File prefs = new File(ctx.getFilesDir(), "data/app-prefs.json");
                if (prefs.isFile()) {
                    String txt = new String(readFileBytes(prefs), StandardCharsets.UTF_8);
                    datos.put("_appPrefs", scrubSecrets(new JSONObject(txt)));
                }
            } catch (Exception e) {
                Log.w(TAG, "app-prefs", e);
            }
        }
        // The underscore keys _appPrefs and _localStorage share the datos object with module ids;
        // applyRestore skips both of them in its module loop.
        if (localStorageSnapshot != null) {
            datos.put("_localStorage", scrubSecrets(localStorageSnapshot));
        }
        payload.put("datos", datos);
        return payload;
    }

    //  Escritura al público

    /** Nombre del fichero en Downloads vía MediaStore. */
    private static final String MEDIA_STORE_DISPLAY = "valvonia-datos.json";

    /**
     * Escribe el payload (con scrub de secretos) como
     * <code>Download/Les vencimos/valvonia-datos.json</code>, primero vía
     * MediaStore y además, best-effort, por <code>File</code> directo.
     * Devuelve la URI de MediaStore o, si esa vía falló, la ruta absoluta del
     * fichero.
     */
    public static String writePublicJson(Context ctx, JSONObject payload) throws Exception {
        if (payload == null) throw new IllegalArgumentException("payload");
        // Scrubs again even when buildPayload already did, so a payload built elsewhere also loses
        // its secret keys before it is written. The cast holds because scrubSecrets always returns
        // a JSONObject for a JSONObject input.
        JSONObject p = (JSONObject) scrubSecrets(payload);
        // Forces the format tag so that readPublicJson and shouldOfferRestore accept the written
        // file.
        if (!LV_FORMAT.equals(p.optString("lv"))) {
            p.put("lv", LV_FORMAT);
        }
        // Indented with two spaces; both write paths receive exactly these bytes.
        byte[] bytes = p.toString(2).getBytes(StandardCharsets.UTF_8);

        String result = null;
        Exception mediaStoreExc = null;

        // 1) MediaStore Downloads (fuente primaria) 
        try {
            result = writeMediaStore(ctx, bytes);
        } catch (Exception e) {
            mediaStoreExc = e;
            Log.w(TAG, "MediaStore Downloads falló", mediaStoreExc);
        }

        // 2) File directo, best-effort. Solo lanza si ninguna de las dos vías
        // pudo escribir.
        try {
            String filePath = writePublicFile(bytes);
            // Si MediaStore NO funcionó, el File es el resultado real.
            if (result == null) {
                result = filePath;
            }
        } catch (Exception e) {
            Log.w(TAG, "File público falló", e);
            // Both paths failed: the MediaStore exception is rethrown in preference to the File
            // exception, because MediaStore is the primary path.
            if (result == null) {
                throw (mediaStoreExc != null) ? mediaStoreExc : e;
            }
        }
        return result;
    }

    /** Escritura vía MediaStore Downloads/Les vencimos/. */
    private static String writeMediaStore(Context ctx, byte[] bytes) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        // Reusar fila existente si la tenemos guardada Y aún existe (el
        // usuario puede haber borrado el fichero desde el gestor de ficheros
        // sin reinstalar; entonces el URI guardado ya no está). Si existe,
        // se SOBREESCRIBE via openOutputStream(uri,"wt") — write-or-truncate.
        Uri existing = findDownloadUri(ctx);
        if (existing != null) {
            OutputStream os = null;
            try {
                // On O_MR1 and later, mode "wt" truncates before writing, so a shorter payload
                // leaves none of the previous bytes behind. Earlier versions open the stream with
                // the default mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    os = cr.openOutputStream(existing, "wt");
                } else {
                    os = cr.openOutputStream(existing);
                }
                if (os == null) throw new IllegalStateException("no OutputStream update");
                os.write(bytes);
                os.flush();
            } finally {
                if (os != null) os.close();
            }
            // Saves the URI again, which matters when findDownloadUri found the row by name rather
            // than from prefs.
            prefs(ctx).edit().putString(KEY_URI, existing.toString()).apply();
            return existing.toString();
        }

        // Crear nueva
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, MEDIA_STORE_DISPLAY);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
        // On Q and later the row goes to Download/Les vencimos. IS_PENDING hides it from other
        // apps until its bytes are written and the flag is cleared below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, REL_PATH);
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        // The Downloads collection on Q and later, the generic external Files table before that;
        // findDownloadUri makes the same choice, so it can find this row again.
        Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            : MediaStore.Files.getContentUri("external");
        Uri inserted = cr.insert(collection, cv);
        if (inserted == null) throw new IllegalStateException("MediaStore insert null");
        try (OutputStream os = cr.openOutputStream(inserted)) {
            if (os == null) throw new IllegalStateException("no OutputStream");
            os.write(bytes);
            os.flush();
        } catch (Exception e) {
            // Sin los bytes escritos, la fila pendiente no se deja huérfana.
            cr.delete(inserted, null, null);
            throw e;
        }
        // Clearing IS_PENDING publishes the file. This step is reached only after the write
        // succeeded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.clear();
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(inserted, cv, null, null);
        }
        prefs(ctx).edit().putString(KEY_URI, inserted.toString()).apply();
        return inserted.toString();
    }

    /** Localiza la URI Downloads/Les vencimos/valvonia-datos.json. Primero
     *  la guardada; si ya no existe, la busca por nombre. */
    private static Uri findDownloadUri(Context ctx) {
        // Primero la guardada — puede ya no existir si el usuario borró el
        // fichero desde el gestor de ficheros. Validación rápida.
        String saved = prefs(ctx).getString(KEY_URI, null);
        // A saved URI that cannot be parsed, or that points to a row that no longer exists, falls
        // through to the search by name.
        if (saved != null) {
            try {
                Uri u = Uri.parse(saved);
                if (uriExists(ctx, u)) return u;
            } catch (Exception ignored) {}
        }
        // Buscar por nombre: no hay URI guardada (p. ej. tras reinstalar) o
        // la guardada ya no existe.
        try {
            ContentResolver cr = ctx.getContentResolver();
            Uri coll = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Files.getContentUri("external");
            String sel = MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            String[] args = {MEDIA_STORE_DISPLAY};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Solo la de Downloads/Les vencimos/, no otra del mismo nombre en otra carpeta.
                sel += " AND " + MediaStore.MediaColumns.RELATIVE_PATH + " IN (?,?)";
                // RELATIVE_PATH is compared both with and without a trailing slash, so either
                // stored form matches.
                args = new String[]{MEDIA_STORE_DISPLAY, REL_PATH, REL_PATH + "/"};
            }
            try (Cursor c = cr.query(coll,
                    new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                    sel, args, null)) {
                // Only the first matching row is used, in the provider's default order.
                if (c != null && c.moveToNext()) {
                    long id = c.getLong(0);
                    return ContentUris.withAppendedId(coll, id);
                }
            }
        } catch (Exception e) { Log.w(TAG, "findDownloadUri", e); }
        return null;
    }

    /** ¿Existe la entrada MediaStore todavía? Evita fiarse de un URI guardado
     *  que un gestor externo pudo eliminar. */
    private static boolean uriExists(Context ctx, Uri u) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            try (Cursor c = cr.query(u,
                    new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
                // The row counts as present only if the query returns at least one row; any
                // exception counts as absent.
                return c != null && c.moveToFirst();
            }
        } catch (Exception e) { return false; }
    }

    /** Copia por File directo al alias legacy. Best-effort. */
    private static String writePublicFile(byte[] bytes) throws Exception {
        // Uses the direct public Downloads path. A failed mkdirs is not checked here; it shows up
        // as the FileOutputStream exception, which writePublicJson catches.
        File dir = publicDir();
        dir.mkdirs();
        File out = new File(dir, FILE_NAME);
        // Writes to a .tmp file and then renames it. When the rename succeeds, a reader of the
        // File sees either the old file or the complete new one. When it fails, the target is
        // written directly and the temp file is deleted.
        File tmp = new File(dir, FILE_NAME + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(bytes);
            fos.flush();
        }
        if (!tmp.renameTo(out)) {
            // rename falló → copia directa
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
                fos.flush();
            }
            tmp.delete();
        }
        return out.getAbsolutePath();
    }

    /**
     * The same folder that REL_PATH names for MediaStore; writePublicFile and readPublicJson both
     * reach it through this method.
     */
    public static File publicDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER);
    }

    public static File publicFile() {
        return new File(publicDir(), FILE_NAME);
    }

    // ===== Lectura del JSON público =====

    /**
     * Lee el JSON público apto para recuperación. Devuelve <code>null</code>
     * si no está o no es del formato esperado. NUNCA tira.
     *
     * <p>Estrategia dual:</p>
     * <ol>
     *   <li>Acceso directo por <code>File</code> legacy.</li>
     *   <li>Fallback a <code>MediaStore</code>: la URI guardada o, si no
     *       está, la fila buscada por nombre. Los ficheros de Downloads
     *       sobreviven al desinstalar la app aunque las prefs se borren.</li>
     * </ol>
     */
    public static JSONObject readPublicJson(Context ctx) {
        // Vía 1: File legacy
        try {
            File f = publicFile();
            // An empty file is skipped, because it could not parse as JSON anyway.
            if (f.isFile() && f.length() > 0) {
                byte[] bytes = readFileBytes(f);
                JSONObject j = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // A file with a different lv tag is not returned here, but the MediaStore path
                // below is still tried.
                if (LV_FORMAT.equals(j.optString("lv"))) return j;
            }
        } catch (Exception e) {
            Log.w(TAG, "read file", e);
        }
        // Vía 2: MediaStore. findDownloadUri busca por nombre cuando el
        // KEY_URI guardado falta (se borra junto con las prefs al desinstalar).
        try {
            Uri u = findDownloadUri(ctx);
            if (u != null) {
                try (InputStream is = ctx.getContentResolver().openInputStream(u)) {
                    if (is != null) {
                        byte[] bytes = readStream(is);
                        JSONObject j = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                        // The same format check applies to the MediaStore copy; anything else
                        // leads to null.
                        if (LV_FORMAT.equals(j.optString("lv"))) return j;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "read MediaStore", e);
        }
        return null;
    }

    /**
     * ¿Se debe ofrecer el diálogo "recuperar"?
     * <ul>
     *   <li>no es la misma instalación (duplicar datos propios no sirve).</li>
     *   <li>escrito posterior al rechazado.</li>
     *   <li>escrito posterior al ya restaurado (sin volver a ofrecer).</li>
     * </ul>
     */
    public static boolean shouldOfferRestore(Context ctx, JSONObject candidate) {
        // Example: the candidate has installId A and this install has B, escrito sorts after the
        // declined stamp, and there is no restored stamp, so the result is true. The same
        // installId, a missing stamp, or an escrito equal to the declined stamp each give false.
        if (candidate == null) return false;
        if (!LV_FORMAT.equals(candidate.optString("lv"))) return false;
        JSONObject app = candidate.optJSONObject("app");
        if (app == null) return false;
        String installIdSrc = app.optString("installId", "");
        if (installIdSrc.isEmpty()) return false;
        String mine = getOrCreateInstallId(ctx);
        if (installIdSrc.equals(mine)) return false;
        String escrito = candidate.optString("escrito", "");
        if (escrito.isEmpty()) return false;
        SharedPreferences p = prefs(ctx);
        String declined = p.getString(KEY_DECLINED_ESCRITO, "");
        String restored = p.getString(KEY_RESTORED_ESCRITO, "");
        // The comparison is lexical on the ISO strings from nowIso. A candidate that sorts at or
        // before the declined or the restored stamp is not offered again, while a copy written
        // later can be offered.
        if (!declined.isEmpty() && escrito.compareTo(declined) <= 0) return false;
        if (!restored.isEmpty() && escrito.compareTo(restored) <= 0) return false;
        return true;
    }

    /**
     * Null becomes an empty string, which shouldOfferRestore treats as having no stamp at all.
     */
    public static void markDeclined(Context ctx, String escrito) {
        if (escrito == null) escrito = "";
        prefs(ctx).edit().putString(KEY_DECLINED_ESCRITO, escrito).apply();
    }

    /**
     * Called by applyRestore after the module files are written; the same null rule applies.
     */
    public static void markRestored(Context ctx, String escrito) {
        if (escrito == null) escrito = "";
        prefs(ctx).edit().putString(KEY_RESTORED_ESCRITO, escrito).apply();
    }

    /**
     * Escribe los <code>datos</code> del backup a los ficheros de la app.
     * Devuelve el número de módulos restaurados.
     */
    public static int applyRestore(Context ctx, ModuleStore mods, JSONObject json) throws Exception {
        // Throws on a null json, but returns 0 for a json without datos, and then does not mark it
        // as restored.
        if (json == null) throw new IllegalArgumentException("json");
        JSONObject datos = json.optJSONObject("datos");
        if (datos == null) return 0;
        int restored = 0;
        for (Iterator<String> it = datos.keys(); it.hasNext();) {
            String k = it.next();
            // The two underscore entries are not module ids: appPrefs is handled after the loop,
            // and localStorage through localStorageRestoreJs.
            if ("_localStorage".equals(k) || "_appPrefs".equals(k)) continue;
            if (mods == null || !mods.validId(k)) continue;
            // Scrubbed again because the JSON is read back from public storage. Objects and arrays
            // are serialized compactly and other values through String.valueOf, so the number 3 is
            // written as the text "3".
            Object v = scrubSecrets(datos.opt(k));
            String content = (v instanceof JSONArray || v instanceof JSONObject)
                ? v.toString() : String.valueOf(v);
            // An exception from writeData propagates and stops the remaining modules, and
            // markRestored is then not called.
            mods.writeData(k, content);
            restored++;
        }
        // appPrefs
        try {
            Object ap = datos.opt("_appPrefs");
            // Only an object is applied. Failures here are logged and do not change the returned
            // count.
            if (ap instanceof JSONObject) {
                JSONObject safe = (JSONObject) scrubSecrets(ap);
                File f = new File(ctx.getFilesDir(), "data/app-prefs.json");
                File dir = f.getParentFile();
                if (dir != null) dir.mkdirs();
                atomicWrite(f, safe.toString(2).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Log.w(TAG, "restore app-prefs", e);
        }
        // Recording escrito stops shouldOfferRestore from offering this copy, or any older copy,
        // again.
        markRestored(ctx, json.optString("escrito", ""));
        return restored;
    }

    // ===== localStorage bridge =====

    public static String localStorageRestoreJs(JSONObject json) {
        // Returns null when there is nothing to restore, so callers can skip running a script.
        if (json == null) return null;
        JSONObject datos = json.optJSONObject("datos");
        if (datos == null) return null;
        Object ls = datos.opt("_localStorage");
        if (!(ls instanceof JSONObject)) return null;
        try {
            JSONObject safe = (JSONObject) scrubSecrets(ls);
            // Backslashes are doubled before quotes are escaped, so that JSON.parse receives the
            // original text from the single-quoted literal. In the reverse order, the backslashes
            // added for quotes would be doubled too.
            String s = safe.toString().replace("\\", "\\\\").replace("'", "\\'");
            // In the page, string values are stored as they are and other values as JSON text.
            // Each key is set inside its own try, so one failure does not stop the rest, and
            // window.__lvRestoredLs is set to 1 after the loop.
            return "(function(){try{var o=JSON.parse('" + s + "');" +
                "Object.keys(o).forEach(function(k){try{" +
                "if(k==='pin'||k==='pinLocal'||k==='nuevoPin')return;" +
                "localStorage.setItem(k,typeof o[k]==='string'?o[k]:JSON.stringify(o[k]));" +
                "}catch(e){}});window.__lvRestoredLs=1;}catch(e){}})();";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The script returns silently if LvBridge.receiveLocalStorageDump is missing. Keys in the skip
     * map are matched exactly and case-sensitively in the page, and the object sent holds each
     * kept key's raw string value.
     */
    public static String localStorageDumpJs() {
        // Excluye claves secretas conocidas y entrega los valores tal cual
        // (strings) a LvBridge.receiveLocalStorageDump.
        return "(function(){try{if(!window.LvBridge||typeof LvBridge.receiveLocalStorageDump!=='function')return;" +
            "var out={};var skip={pin:1,pinLocal:1,nuevoPin:1,password:1,pass:1,clave:1,secret:1,secrets:1," +
            "intimidadPin:1,cajaFuertePin:1,'lv-pin':1,lvPin:1,caja_fuerte:1,intimidad:1};" +
            "for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);if(!k||skip[k])continue;" +
            "try{out[k]=localStorage.getItem(k);}catch(e){}}" +
            "LvBridge.receiveLocalStorageDump(JSON.stringify(out));}catch(e){}})();";
    }

    // ===== Fecha humana =====

    public static String formatEscritoHuman(String escrito) {
        // A missing stamp gives a generic label.
        if (escrito == null || escrito.isEmpty()) return "copia anterior";
        try {
            // Expects the nowIso layout. The month number indexes the abbreviation table, so 03
            // becomes "mar", and the day goes through parseInt, so 07 prints as 7. A month outside
            // 1 to 12 keeps its digits, and any parse failure returns the input unchanged.
            if (escrito.length() >= 16) {
                String datePart = escrito.substring(0, 10);
                String timePart = escrito.substring(11, 16);
                String[] p = datePart.split("-");
                if (p.length == 3) {
                    String[] meses = {"ene","feb","mar","abr","may","jun","jul","ago","sep","oct","nov","dic"};
                    int mi = Integer.parseInt(p[1]);
                    String mes = (mi >= 1 && mi <= 12) ? meses[mi - 1] : p[1];
                    int dia = Integer.parseInt(p[2]);
                    return dia + " " + mes + " " + p[0] + ", " + timePart;
                }
            }
        } catch (Exception ignored) {}
        return escrito;
    }

    // ===== helpers I/O =====

    private static byte[] readFileBytes(File f) throws Exception {
        try (FileInputStream fis = new FileInputStream(f)) {
            return readStream(fis);
        }
    }

    private static byte[] readStream(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads the whole stream into memory in 8 KB chunks; callers pass the result to a UTF-8
        // String.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /**
     * Uses the same temp-then-rename scheme as writePublicFile, with the temp file placed next to
     * the target as name.tmp. In this class it is used only to restore app-prefs.
     */
    private static void atomicWrite(File out, byte[] bytes) throws Exception {
        File dir = out.getParentFile();
        if (dir != null) dir.mkdirs();
        File tmp = new File(out.getAbsolutePath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(bytes);
            fos.flush();
        }
        if (!tmp.renameTo(out)) {
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bytes);
            }
            tmp.delete();
        }
    }
}
