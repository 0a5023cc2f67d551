/*
 * Exercises downloads against a local file server rooted at a temporary folder. A file written
 * under that folder is what a download of the matching path returns. Module tests go through the
 * bridge and check the list and the files on disk. Model tests go through the AI object and watch
 * the progress script evaluated in the WebView. The server is started before the activity and
 * stopped after each test.
 */
package com.valvonia.cascaron;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.valvonia.cascaron.stubs.ServidorArchivos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Catálogo remoto, descargas de módulos y del modelo, contra el servidor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DescargasTest {

    /**
     * Path under the server root where the model download is looked for.
     */
    private static final String MODELO = "litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer servidor;
    private MainActivity a;
    private LvBridge b;

    @Before
    public void preparar() throws Exception {
        servidor = ServidorArchivos.https(tmp.getRoot());
        a = Apoyo.arrancar();
        // The same bridge instance the pages would call, taken from the WebView's registered
        // interfaces.
        b = (LvBridge) shadowOf(Apoyo.web(a)).getJavascriptInterface("LvBridge");
    }

    @After
    public void parar() {
        servidor.stop(0);
    }

    private File servido(String ruta, byte[] datos) throws Exception {
        // Places the file where the server maps the request path.
        File f = new File(tmp.getRoot(), ruta);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), datos);
        return f;
    }

    /**
     * Returns null when the id is not in the installed list.
     */
    private JSONObject modulo(String id) throws Exception {
        JSONArray mods = new JSONArray(b.listModules());
        for (int i = 0; i < mods.length(); i++) {
            if (id.equals(mods.getJSONObject(i).getString("id"))) return mods.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void catalogoRemoto() throws Exception {
        servido("catalogo.json", "{\"modulos\":[{\"id\":\"pack-nuevo\",\"nombre\":\"Nuevo\"}]}".getBytes(StandardCharsets.UTF_8));
        // The remote catalog comes back unchanged as JSON text.
        JSONObject cat = new JSONObject(b.catalogRemote());
        assertEquals("pack-nuevo", cat.getJSONArray("modulos").getJSONObject(0).getString("id"));
    }

    @Test
    public void descargaEInstalaDelServidorDeModulos() throws Exception {
        servido("downloads/pack-ocio.zip", Apoyo.zip("ocio/escritorio.html", "ocio/index.html"));
        // Name and entry come from the embedded catalog entry for this id.
        JSONObject m = new JSONObject(b.downloadModule("https://modulos.example/downloads/pack-ocio.zip", "pack-ocio"));
        assertEquals("pack-ocio", m.getString("id"));
        JSONObject listado = modulo("pack-ocio");
        assertEquals("Ocio", listado.getString("nombre"));
        assertEquals("index.html", listado.getString("entrada"));  // la del catálogo, no escritorio.html
        assertTrue(new File(a.getFilesDir(), "modules/pack-ocio/escritorio.html").isFile());
    }

    @Test
    public void loopbackSiOtrosOrigenesYRedireccionesNo() throws Exception {
        servido("downloads/pack-casa.zip", Apoyo.zip("casa/index.html", "casa/escritorio.html"));
        // A plain HTTP server on loopback, plus one path that only answers with a redirect.
        HttpServer local = ServidorArchivos.http(tmp.getRoot());
        local.createContext("/downloads/movido.zip", ex -> {
            ex.getResponseHeaders().set("Location", "/downloads/pack-casa.zip");
            // A 302 to an allowed file; it must still be refused.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        String base = "http://127.0.0.1:" + local.getAddress().getPort() + "/downloads/";
        try {
            b.downloadModule(base + "pack-casa.zip", "pack-casa");
            assertEquals("Casa", modulo("pack-casa").getString("nombre"));
            assertTrue(new File(a.getFilesDir(), "modules/pack-casa/escritorio.html").isFile());

            // Both an unknown host and an unexpected path on the module host are refused before
            // anything is installed.
            assertEquals("origen no permitido", new JSONObject(b.downloadModule("https://example.org/x.zip", "x")).getString("error"));
            assertEquals(null, modulo("x"));
            assertEquals("origen no permitido", new JSONObject(b.downloadModule("https://modulos.example/otros/x.zip", "x")).getString("error"));
            // Downloads reject redirects, even to a file that would itself be accepted.
            assertEquals("redirect no permitido", new JSONObject(b.downloadModule(base + "movido.zip", "movido")).getString("error"));
            assertEquals(null, modulo("movido"));
        } finally {
            local.stop(0);
        }
    }

    private static String ultimoJs(WebView w) {
        String js = shadowOf(w).getLastEvaluatedJavascript();
        // Empty string before any script is evaluated, so contains checks never see null.
        return js == null ? "" : js;
    }

    @Test
    public void descargaDelModeloYReanudacion() throws Exception {
        WebView w = Apoyo.web(a);
        LvAi ai = (LvAi) shadowOf(w).getJavascriptInterface("LvAi");
        byte[] modelo = "modelo de prueba, pocos bytes".getBytes(StandardCharsets.UTF_8);
        servido(MODELO, modelo);
        File destino = new File(a.getFilesDir(), "lvai/gemma-4-E2B-it.litertlm");

        ai.downloadModel("gemma-4-e2b", "", "cpu");
        Apoyo.esperar(() -> ultimoJs(w).contains("\"done\"") || ultimoJs(w).contains("\"error\""));
        // Progress arguments are id, bytes so far, total and state; on success both counts equal
        // the file length.
        assertEquals("window.LVAI_onProgress&&window.LVAI_onProgress(\"gemma-4-e2b\"," + modelo.length + "," + modelo.length + ",\"done\")", ultimoJs(w));
        assertArrayEquals(modelo, Files.readAllBytes(destino.toPath()));

        // Con un .part que ya tiene los primeros bytes, se pide el resto con Range (206).
        destino.delete();
        // The partial file holds six bytes that differ from the served file's first six.
        Files.write(new File(destino.getPath() + ".part").toPath(), "MODELO".getBytes(StandardCharsets.UTF_8));
        // Evaluating empty script resets the last-evaluated value, so the wait below cannot match
        // the previous done.
        w.evaluateJavascript("", null);
        ai.downloadModel("gemma-4-e2b", "", "cpu");
        Apoyo.esperar(() -> ultimoJs(w).contains("\"done\"") || ultimoJs(w).contains("\"error\""));
        assertTrue(ultimoJs(w).contains("\"done\""));
        // With six bytes present only the rest is fetched: the result is the local "MODELO" plus
        // bytes from offset 6, showing the existing bytes were kept.
        assertEquals("MODELO" + new String(modelo, 6, modelo.length - 6, StandardCharsets.UTF_8),
                Files.readString(destino.toPath()));

        // A known id whose file is not served ends in error.
        ai.downloadModel("gemma-4-e4b", "", "cpu");  // no servido: 404
        Apoyo.esperar(() -> ultimoJs(w).contains("\"gemma-4-e4b\""));
        assertTrue(ultimoJs(w).endsWith("\"error\")"));

        ai.downloadModel("otro", "", "cpu");
        Apoyo.esperar(() -> ultimoJs(w).contains("\"otro\""));
        assertTrue(ultimoJs(w).endsWith("\"error\")"));
        // An id that is not known ends in error and leaves no file behind.
        assertFalse(new File(a.getFilesDir(), "lvai/otro").exists());
    }
}
