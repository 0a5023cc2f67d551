/*
 * Calls each bridge method as a page would, on a fully started activity. MediaStore is backed by a
 * test content provider so public files can be queried. Several tests restart the activity to
 * check what happens at start: whether a public backup is offered and whether restore or decline
 * sticks. The WebView's last loaded URL and last evaluated script show what reached the page.
 */
package com.valvonia.cascaron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.webkit.WebView;

import com.valvonia.cascaron.stubs.ProveedorMediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Los trabajos de LvBridge, llamados como lo haría la página. */
@RunWith(RobolectricTestRunner.class)
public class LvBridgeTest {

    private MainActivity a;
    private WebView w;
    private LvBridge b;

    @Before
    public void arrancar() {
        // Registered before the activity starts, so backup and audio writes go to this provider.
        Robolectric.setupContentProvider(ProveedorMediaStore.class, "media");
        iniciar();
    }

    /**
     * Calling it again stands for an app restart: new activity, new bridge, same files and
     * preferences.
     */
    private void iniciar() {
        a = Apoyo.arrancar();
        w = Apoyo.web(a);
        b = (LvBridge) shadowOf(w).getJavascriptInterface("LvBridge");
    }

    private static String b64(byte[] bytes) {
        // NO_WRAP gives one line of Base64.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void asistenteCompletoYPersonalizado() throws Exception {
        assertEquals("{\"ok\":true}", b.saveWizardCompleto());
        JSONObject p = new JSONObject(b.appPrefs());
        assertTrue(p.getBoolean("wizardDone"));
        assertEquals("completo", p.getString("mode"));
        // The complete mode shows a fixed set of seven modules.
        assertEquals(7, p.getJSONArray("visibleModules").length());

        b.saveWizardCustom("[\"pack-ocio\"]");
        p = new JSONObject(b.appPrefs());
        assertEquals("custom", p.getString("mode"));
        // Choosing only pack-ocio still leaves pack-1eso appended after it.
        assertEquals("[\"pack-ocio\",\"pack-1eso\"]", p.getJSONArray("visibleModules").toString());
    }

    @Test
    public void instalarAbrirYDesinstalarModulo() throws Exception {
        JSONObject m = new JSONObject(b.installModule(b64(Apoyo.zip("juego/index.html")), "Mi Juego", "Juego"));
        // The requested id "Mi Juego" is stored as "mi-juego".
        assertEquals("mi-juego", m.getString("id"));
        JSONObject listado = new JSONArray(b.listModules()).getJSONObject(0);  // en orden de carpeta
        assertEquals("mi-juego", listado.getString("id"));
        assertEquals("Juego", listado.getString("nombre"));
        assertEquals("index.html", listado.getString("entrada"));
        // The listing carries a lowercase hex SHA-256 of the package.
        assertTrue(listado.getString("sha256").matches("[0-9a-f]{64}"));

        assertTrue(b.openModule("mi-juego"));
        assertEquals("https://appassets.androidplatform.net/modules/mi-juego/index.html", shadowOf(w).getLastLoadedUrl());
        // An unknown module gives false and loads nothing.
        assertFalse(b.openModule("no-existe"));

        b.writeData("mi-juego", "{\"nivel\":2}");
        assertTrue(b.uninstallModule("mi-juego", true));
        assertFalse(new File(a.getFilesDir(), "modules/mi-juego").exists());
        // Uninstall with data deletion clears both files and saved data, so reading gives the null
        // literal.
        assertEquals("null", b.readData("mi-juego"));
    }

    @Test
    public void instalarRechazaZipsMalos() throws Exception {
        // A zip entry climbing out with ../ is refused and no folder is created.
        assertEquals("zip con rutas peligrosas", new JSONObject(b.installModule(b64(Apoyo.zip("../fuera.html")), "malo", "")).getString("error"));
        assertFalse(new File(a.getFilesDir(), "modules/malo").exists());
        b.installModule(b64(Apoyo.zip("texto/index.html")), "texto", "");
        // A second zip without HTML for an existing id is refused and the installed copy is left
        // in place.
        assertEquals("el zip no trae HTML", new JSONObject(b.installModule(b64(Apoyo.zip("notas.txt")), "texto", "")).getString("error"));
        assertTrue(new File(a.getFilesDir(), "modules/texto/index.html").isFile());  // el instalado sigue
        // Empty input decodes to no bytes and is reported as an empty zip.
        assertEquals("zip vacío", new JSONObject(b.installModule("", "vacio", "")).getString("error"));
    }

    @Test
    public void datosDeModulo() throws Exception {
        assertEquals("{\"ok\":true}", b.writeData("pack-ocio", "{\"puntos\":3}"));
        assertEquals("{\"puntos\":3}", b.readData("pack-ocio"));
        assertTrue(new JSONObject(b.writeData("pack-ocio", "hola")).has("error"));
        // Text that is not JSON is rejected and the previous data survives.
        assertEquals("{\"puntos\":3}", b.readData("pack-ocio"));
        String grande = "[\"" + "x".repeat(2 * 1024 * 1024) + "\"]";
        // An array holding a 2 MiB string exceeds the size limit and is refused.
        assertEquals("datos demasiado grandes", new JSONObject(b.writeData("pack-ocio", grande)).getString("error"));
        // The export groups saved data by module id under datos.
        assertEquals(3, new JSONObject(b.exportBackup()).getJSONObject("datos").getJSONObject("pack-ocio").getInt("puntos"));
    }

    @Test
    public void respaldoUniversalSinSecretos() throws Exception {
        b.writeData("pack-casa", "{\"lista\":[1],\"perfil\":{\"PIN\":\"9\",\"nombre\":\"Ana\"}}");
        // The localStorage dump is merged into the public backup file.
        assertEquals("{\"ok\":true}", b.receiveLocalStorageDump("{\"tema\":\"oscuro\",\"pin\":\"1234\"}"));
        File f = new File(Environment.getExternalStoragePublicDirectory("Download"), "Les vencimos/valvonia-datos.json");
        JSONObject j = new JSONObject(Files.readString(f.toPath()));
        assertEquals("valvonia-datos-v1", j.getString("lv"));
        JSONObject datos = j.getJSONObject("datos");
        // The PIN key is dropped from module data, whatever its case.
        assertEquals("{\"lista\":[1],\"perfil\":{\"nombre\":\"Ana\"}}", datos.getJSONObject("pack-casa").toString());
        assertTrue(datos.getJSONObject("_appPrefs").has("visibleModules"));
        // The same happens in localStorage: pin is removed and tema kept.
        assertEquals("{\"tema\":\"oscuro\"}", datos.getJSONObject("_localStorage").toString());
        try (Cursor c = a.getContentResolver().query(MediaStore.Downloads.getContentUri("external_primary"),
                null, "_display_name = ? AND relative_path = ?", new String[] {"valvonia-datos.json", "Download/Les vencimos"}, null)) {
            // The file is also registered in MediaStore under the public downloads folder.
            assertEquals(1, c.getCount());
        }
        // La copia de esta misma instalación no se ofrece al volver a arrancar.
        ShadowAlertDialog.reset();
        // A copy written by this same install is not offered at the next start.
        iniciar();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void copiaDeOtraInstalacion() throws Exception {
        File f = LvBackup.publicFile();
        f.getParentFile().mkdirs();
        // A backup whose installId differs from this install's, so a restart should offer it.
        Files.writeString(f.toPath(), "{\"lv\":\"valvonia-datos-v1\",\"escrito\":\"2026-11-02T10:05:00+01:00\","
                + "\"app\":{\"installId\":\"otra\"},\"datos\":{\"pack-ocio\":{\"puntos\":9},"
                + "\"_appPrefs\":{\"wizardDone\":true,\"mode\":\"custom\",\"visibleModules\":[\"pack-ocio\",\"pack-1eso\"]},"
                + "\"_localStorage\":{\"tema\":\"claro\"}}}");
    }

    @Test
    public void recuperarCopiaAlArrancar() throws Exception {
        copiaDeOtraInstalacion();
        ShadowAlertDialog.reset();
        iniciar();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the write time in a human format.
        assertTrue(shadowOf(d).getMessage().toString().contains("2 nov 2026, 10:05"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting restores module data and preferences, and injects a script that fills
        // localStorage.
        assertEquals("{\"puntos\":9}", b.readData("pack-ocio"));
        assertEquals("custom", new JSONObject(b.appPrefs()).getString("mode"));
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("localStorage.setItem"));

        ShadowAlertDialog.reset();
        iniciar();
        // After restoring, the same copy is not offered again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ahoraNoNoVuelveAOfrecerLaMismaCopia() throws Exception {
        copiaDeOtraInstalacion();
        ShadowAlertDialog.reset();
        iniciar();
        (ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining restores nothing.
        assertEquals("null", b.readData("pack-ocio"));
        ShadowAlertDialog.reset();
        iniciar();
        // The declined copy is not offered at the next start either.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void grabacionesDeAudio() throws Exception {
        byte[] audio = "audio de prueba".getBytes(StandardCharsets.UTF_8);
        JSONObject r = new JSONObject(b.saveAudio(b64(audio), "nota:1.webm", ""));
        assertTrue(r.getBoolean("ok"));
        // The colon in the name becomes an underscore.
        assertEquals("nota_1.webm", r.getString("name"));
        // With an empty MIME type it is taken from the extension.
        assertEquals("audio/webm", r.getString("mime"));
        assertEquals("Music/ValvoNia", r.getString("relativePath"));
        // The returned URL is served from the audio cache through the asset loader.
        assertArrayEquals(audio, Apoyo.servir(w, r.getString("url")));

        JSONObject g = new JSONArray(b.listRecordings()).getJSONObject(0);
        assertEquals("nota_1.webm", g.getString("name"));
        assertEquals(audio.length, g.getLong("bytes"));
        // The listing reports the same URI the save returned, with its byte count.
        assertEquals(r.getString("uri"), g.getString("uri"));

        String url = b.copyAudioToCache(g.getString("uri"), "");
        // Copying a stored recording back gives another URL under the cache prefix.
        assertTrue(url.startsWith("https://appassets.androidplatform.net/user-audio/"));
        assertArrayEquals(audio, Apoyo.servir(w, url));

        // Empty audio is refused.
        assertTrue(new JSONObject(b.saveAudio("", "vacio.webm", "")).has("error"));
    }

    @Test
    public void vozConElMotorDelSistema() {
        assertEquals("init", b.ttsStatus());
        b.speak("Pronto", "es-ES", 1, 1);
        // Speaking before the engine is ready reports not_ready.
        assertEquals("not_ready", b.ttsStatus());
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // After a successful init with the language available, the status becomes ready.
        assertEquals("ready", b.ttsStatus());

        b.speak("Hola", "es-ES", 1, 1);
        assertEquals("Hola", shadowOf(tts).getLastSpokenText());
        assertEquals("speaking", b.ttsStatus());
        b.stopSpeaking();
        assertTrue(shadowOf(tts).isStopped());
        // Stopping returns the status to ready at once.
        assertEquals("ready", b.ttsStatus());

        b.speak("Adiós", "es-ES", 1, 1);
        shadowOf(tts).getUtteranceProgressListener().onDone("lv");
        assertEquals("ready", b.ttsStatus());
        // A finished utterance returns to ready and calls the page's end handler through the
        // activity.
        assertEquals("window.LVTTS_onEnd&&window.LVTTS_onEnd()", shadowOf(w).getLastEvaluatedJavascript());
    }
}
