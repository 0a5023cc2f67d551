/*
 * Robolectric tests that start MainActivity through Apoyo and check what a start leaves behind:
 * the URL the WebView loads, the installed modules, the bytes served for a module page, the prefs
 * JSON after migration, and the MIME types the file chooser asks for. Tests that seed preferences
 * write the prefs file before Apoyo.arrancar(), because the start reads it then.
 */
package com.valvonia.cascaron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Loaded and served URLs are this prefix plus "pack-<id>/index.html".
     */
    private static final String BASE = "https://appassets.androidplatform.net/modules/";

    private static File prefsFile() {
        return new AppPrefs(RuntimeEnvironment.getApplication()).getPrefsFile();
    }

    @Test
    public void primerArranqueInstalaLosSieteYAbre1eso() throws Exception {
        MainActivity a = Apoyo.arrancar();
        WebView w = Apoyo.web(a);
        assertEquals(View.GONE, a.findViewById(R.id.extract_overlay).getVisibility());
        assertEquals(BASE + "pack-1eso/index.html", shadowOf(w).getLastLoadedUrl());

        JSONArray mods = new ModuleStore(a).listModules();
        // With no prefs file, the first start installs seven modules and opens pack-1eso.
        assertEquals(7, mods.length());
        assertEquals("Mi día", mods.getJSONObject(4).getString("nombre"));  // pack-midia
        assertEquals("1.º ESO", mods.getJSONObject(0).getString("nombre"));

        byte[] servido = Apoyo.servir(w, BASE + "pack-1eso/index.html");
        // The served bytes must equal the extracted copy under filesDir/modules, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(a.getFilesDir(), "modules/pack-1eso/index.html").toPath()), servido);
        assertTrue(new String(servido, StandardCharsets.UTF_8).contains(BASE + "pack-ocio/index.html"));
    }

    @Test
    public void elInicioEsElPrimerModuloVisibleInstalado() throws Exception {
        prefsFile().getParentFile().mkdirs();
        // pack-nada is not installed and is skipped, so the start opens pack-ocio, the first
        // listed id that is installed, even though pack-1eso comes later in the list.
        Files.writeString(prefsFile().toPath(), "{\"visibleModules\":[\"pack-nada\",\"pack-ocio\",\"pack-1eso\"]}");
        WebView w = Apoyo.web(Apoyo.arrancar());
        assertEquals(BASE + "pack-ocio/index.html", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void migracionK9AnadePack1esoYConservaLoDemas() throws Exception {
        prefsFile().getParentFile().mkdirs();
        Files.writeString(prefsFile().toPath(),
                "{\"wizardDone\":true,\"mode\":\"custom\",\"tema\":\"oscuro\",\"visibleModules\":[\"pack-ocio\"]}");
        Apoyo.arrancar();
        JSONObject j = new JSONObject(Files.readString(prefsFile().toPath()));
        // Migration appends pack-1eso after the existing entries, keeps their order, and leaves
        // mode, tema and wizardDone untouched.
        assertEquals("[\"pack-ocio\",\"pack-1eso\"]", j.getJSONArray("visibleModules").toString());
        assertEquals("custom", j.getString("mode"));
        assertEquals("oscuro", j.getString("tema"));
        assertTrue(j.getBoolean("wizardDone"));
    }

    /**
     * Static because the lambda below cannot assign a local; each call to mimesDelSelector
     * overwrites it with what the callback receives.
     */
    private static Uri[] elegido;

    private static String[] mimesDelSelector(MainActivity a, String... accept) {
        WebView w = Apoyo.web(a);
        // Only the mode and the accept types carry values; the other parameters answer null or
        // false.
        shadowOf(w).getWebChromeClient().onShowFileChooser(w, v -> elegido = v, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, i.getAction());
        assertTrue(i.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri uri = Uri.parse("content://docs/copia.zip");
        // The result goes back through the activity, which must pass exactly this one URI to the
        // page's callback.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().setData(uri));
        assertArrayEquals(new Uri[] {uri}, elegido);
        return i.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
    }

    @Test
    public void selectorDeArchivosTraduceAccept() {
        MainActivity a = Apoyo.arrancar();
        // Two accept entries give these four MIME types in this order; with no accept entries, the
        // list is octet-stream and text/plain.
        assertArrayEquals(new String[] {"application/zip", "application/octet-stream", "application/json", "text/plain"},
                mimesDelSelector(a, ".zip", ".json"));
        assertArrayEquals(new String[] {"application/octet-stream", "text/plain"}, mimesDelSelector(a));
    }
}
