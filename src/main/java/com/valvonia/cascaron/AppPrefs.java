/*
 * Keeps the app's content preferences as one JSON object in a file, with no copy held in memory:
 * every getter reads and parses the file again on each call. A missing, empty or unparsable file
 * reads as null, and the getters turn that into defaults: wizard not done, mode completo and no
 * visible modules. The two wizard save methods replace the whole file with a fresh object.
 * migrateK9 instead merges into whatever object is already there, so existing keys survive. Every
 * writer forces pack-1eso into visibleModules and rewrites the file as indented JSON.
 */
package com.valvonia.cascaron;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Preferencias de contenido en {@code files/data/app-prefs.json}.
 *
 * <p>{@link #isWizardDone()} deriva solo de este fichero.</p>
 *
 * <p><b>K9:</b> {@link #migrateK9()} asegura el módulo {@code pack-1eso}
 * y rellena el esquema sin romper datos previos.</p>
 */
public final class AppPrefs {
    private static final String TAG = "AppPrefs";

    /**
     * The values stored under "mode". getMode falls back to MODE_COMPLETO when the file or the key
     * is missing.
     */
    public static final String MODE_COMPLETO = "completo";
    public static final String MODE_CUSTOM   = "custom";

    private final File prefsFile;

    public AppPrefs(Context ctx) {
        // The directory is created here and again in write(), so a later write still works if it
        // has been removed since.
        File dataDir = new File(ctx.getFilesDir(), "data");
        //noinspection ResultOfMethodCallIgnored
        dataDir.mkdirs();
        this.prefsFile = new File(dataDir, "app-prefs.json");
    }

    public File getPrefsFile() { return prefsFile; }

    /** ¿Terminó alguna vez el wizard? (solo JSON). */
    public boolean isWizardDone() {
        JSONObject j = read();
        // A missing file, a missing key or an unreadable file all give false.
        return j != null && j.optBoolean("wizardDone", false);
    }

    public String getMode() {
        JSONObject j = read();
        // A stored string is returned as it is and is not checked against MODE_COMPLETO or
        // MODE_CUSTOM.
        return j != null ? j.optString("mode", MODE_COMPLETO) : MODE_COMPLETO;
    }

    /** @return lista de ids de módulo visibles. */
    public List<String> getVisibleModules() {
        List<String> out = new ArrayList<>();
        JSONObject j = read();
        if (j == null) return out;
        JSONArray arr = j.optJSONArray("visibleModules");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            // Empty entries are skipped. Order and duplicates are kept as stored.
            String s = arr.optString(i, "");
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Wizard modo completo: todos los módulos. */
    public void saveWizardCompleto() throws Exception {
        JSONObject j = new JSONObject();
        j.put("wizardDone", true);
        j.put("mode", MODE_COMPLETO);
        // defaultModules() builds a new array on each call, so no saved object shares it.
        j.put("visibleModules", defaultModules());
        j.put("fatOffline", true);
        j.put("noDownload", true);
        j.put("allModulesPresent", true);
        // The same literal is also written by saveWizardCustom and migrateK9.
        j.put("version", "v20261014embed-2.0.27");
        j.put("updatedAt", System.currentTimeMillis());
        write(j);
    }

    /** Wizard modo personalizado. {@code pack-1eso} SIEMPRE en la lista (no desactivable). */
    public void saveWizardCustom(List<String> modules) throws Exception {
        JSONObject j = new JSONObject();
        j.put("wizardDone", true);
        j.put("mode", MODE_CUSTOM);
        JSONArray arr = new JSONArray();
        if (modules != null) {
            for (String m : modules) {
                // Null and blank ids are dropped and the others are trimmed, but duplicates are
                // kept; for example [" pack-casa ", "", null] becomes ["pack-casa"].
                if (m != null && !m.trim().isEmpty()) arr.put(m.trim());
            }
        }
        boolean has1eso = false;
        for (int i = 0; i < arr.length(); i++) {
            if ("pack-1eso".equals(arr.optString(i, ""))) { has1eso = true; break; }
        }
        // pack-1eso is added at the end when it is absent, so a null or empty list is saved as
        // ["pack-1eso"].
        if (!has1eso) arr.put("pack-1eso");
        j.put("visibleModules", arr);
        j.put("fatOffline", true);
        j.put("noDownload", true);
        j.put("allModulesPresent", true);
        j.put("version", "v20261014embed-2.0.27");
        j.put("updatedAt", System.currentTimeMillis());
        write(j);
    }

    /** Migración K9: completa el esquema y asegura {@code pack-1eso}. */
    public void migrateK9() {
        try {
            JSONObject j = read();
            // With no readable file, the base object has wizardDone false, so migrating never
            // marks the wizard as finished.
            if (j == null) {
                j = new JSONObject();
                j.put("wizardDone", false);
                j.put("mode", MODE_COMPLETO);
                j.put("visibleModules", defaultModules());
            }
            JSONArray arr = j.optJSONArray("visibleModules");
            // An object without the array gets the default module list before pack-1eso is
            // checked.
            if (arr == null) arr = defaultModules();
            boolean has = false;
            for (int i = 0; i < arr.length(); i++) {
                if ("pack-1eso".equals(arr.optString(i, ""))) { has = true; break; }
            }
            if (!has) arr.put("pack-1eso");
            // This put is needed when arr is a freshly built default that is not yet part of j.
            j.put("visibleModules", arr);
            j.put("fatOffline", true);
            j.put("noDownload", true);
            j.put("allModulesPresent", true);
            j.put("version", "v20261014embed-2.0.27");
            j.put("migratedK9", true);
            j.put("updatedAt", System.currentTimeMillis());
            write(j);
        } catch (Exception e) {
            Log.w(TAG, "migrateK9", e);
        }
    }

    public JSONObject toJson() {
        JSONObject j = read();
        // Never returns null: a missing or unreadable file gives an empty object.
        return j != null ? j : new JSONObject();
    }

    /* --------------------- interno --------------------- */

    private static JSONArray defaultModules() {
        JSONArray a = new JSONArray();
        a.put("pack-1eso");
        a.put("pack-casa");
        a.put("pack-biblioteca");
        a.put("pack-estudio");
        a.put("pack-utiles");
        a.put("pack-ocio");
        a.put("pack-midia");
        return a;
    }

    private JSONObject read() {
        if (!prefsFile.isFile()) return null;
        try (FileInputStream in = new FileInputStream(prefsFile)) {
            // The buffer is sized from the file length, and the read result is taken as the whole
            // file.
            byte[] b = new byte[(int) prefsFile.length()];
            int n = in.read(b);
            // An empty file is treated the same as a missing one.
            if (n <= 0) return null;
            return new JSONObject(new String(b, 0, n, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "read prefs", e);
            return null;
        }
    }

    private void write(JSONObject j) throws Exception {
        File parent = prefsFile.getParentFile();
        if (parent != null) //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        // toString(2) writes the JSON indented by two spaces.
        byte[] data = j.toString(2).getBytes(StandardCharsets.UTF_8);
        // Opening the stream truncates the existing file before the new bytes go in.
        try (FileOutputStream out = new FileOutputStream(prefsFile)) {
            out.write(data);
        }
    }
}
