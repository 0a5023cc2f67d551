/*
 * Drives the local AI through the object the activity registers, with the native engine replaced
 * by a Robolectric shadow. Results reach the page as script calling LVAI_onResult or
 * LVAI_onProgress, so tests read the WebView's last evaluated script. Putting a file at the model
 * path is enough for the object to load the engine by itself. One test uses a shadow that holds a
 * reply in flight to check that a finished download does not close an engine in use.
 */
package com.valvonia.cascaron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.ai.edge.litertlm.NoRepeatNgramConfig;
import com.google.ai.edge.litertlm.RepetitionPenaltyConfig;
import com.google.ai.edge.litertlm.ThinkingConfig;
import com.valvonia.cascaron.stubs.Arranque;
import com.valvonia.cascaron.stubs.SombraLiteRtLm;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** La IA local, por el objeto "LvAi" que registra MainActivity, sobre el motor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LvAiTest {

    /**
     * Two tools; only the first has a description.
     */
    private static final String TOOLS = "[{\"name\":\"pon_alarma\",\"description\":\"Pone una alarma\"},{\"name\":\"abrir_modulo\"}]";
    /**
     * Context with language and one module, passed unchanged to every run.
     */
    private static final String CTX = "{\"lang\":\"es\",\"modules\":[{\"id\":\"pack-ocio\",\"titulo\":\"Ocio\"}]}";

    private MainActivity a;
    private WebView w;
    private LvAi ai;
    private File modelo;

    @Before
    public void arrancar() {
        a = Apoyo.arrancar();
        w = Apoyo.web(a);
        ai = (LvAi) shadowOf(w).getJavascriptInterface("LvAi");
        // Model path inside the app's files folder that the AI object watches.
        modelo = new File(a.getFilesDir(), "lvai/gemma-4-E2B-it.litertlm");
    }

    private void ponerModelo() throws Exception {
        modelo.getParentFile().mkdirs();
        // Only the file's presence is needed for readiness here.
        Files.write(modelo.toPath(), new byte[] {1, 2, 3});
    }

    /** Lanza run y devuelve el JSON que llega a LVAI_onResult. */
    private JSONObject run(String id, String query) throws Exception {
        ai.run(id, query, TOOLS, CTX);
        String pre = "window.LVAI_onResult&&window.LVAI_onResult(\"" + id + "\",";
        // valueOf turns a null script into "null", so startsWith cannot throw.
        Apoyo.esperar(() -> String.valueOf(shadowOf(w).getLastEvaluatedJavascript()).startsWith(pre));
        String js = shadowOf(w).getLastEvaluatedJavascript();
        return new JSONObject((String) new JSONTokener(js.substring(pre.length(), js.length() - 1)).nextValue());
    }

    @Test
    public void listoCuandoHayModeloEnGpuPorDefecto() throws Exception {
        assertFalse(ai.isModelReady());
        ponerModelo();
        // Readiness follows once the file exists, with no call in between.
        Apoyo.esperar(ai::isModelReady);
        assertEquals("gpu", ai.activeBackend());
    }

    @Test
    public void elBackendElegidoSeUsaEnLaSiguienteCarga() throws Exception {
        ponerModelo();
        // The backend is trimmed and lowercased before it is stored.
        ai.setBackend(" CPU ");
        assertEquals("cpu", a.getSharedPreferences("lvai", Context.MODE_PRIVATE).getString("backend", null));
        run("r0", "hola");
        // The run triggers the engine load, which uses the stored backend.
        assertEquals("cpu", ai.activeBackend());
    }

    @Test
    public void runDevuelveLlamadasORespuesta() throws Exception {
        // Before a model exists, run answers with an error instead of calling the engine.
        assertEquals("{\"error\":\"model_not_ready\"}", run("r0", "pon_alarma").toString());
        ponerModelo();
        // Only tools named in the query come back as calls, each with empty args.
        assertEquals("{\"calls\":[{\"name\":\"pon_alarma\",\"args\":{}}]}", run("r1", "abre la agenda y pon_alarma").toString());
        JSONObject r = run("r2", "qué tiempo hace");
        assertEquals(0, r.getJSONArray("calls").length());
        // With no tool named, there are no calls and the reply includes the query.
        assertTrue(r.getString("reply").contains("qué tiempo hace"));
    }

    @Test
    public void borrarModeloCierraElMotor() throws Exception {
        ponerModelo();
        Files.write(new File(modelo.getPath() + ".part").toPath(), new byte[] {4});
        Apoyo.esperar(ai::isModelReady);
        // Deletion removes both the model and its partial file and unloads the engine.
        ai.deleteModel("gemma-4-e2b");
        Apoyo.esperar(() -> !modelo.exists());
        assertFalse(new File(modelo.getPath() + ".part").exists());
        assertEquals("", ai.activeBackend());
        assertFalse(ai.isModelReady());
    }

    /** El motor stand-in, que retiene la respuesta a un mensaje hasta que la prueba la suelta. */
    @Implements(className = "com.google.ai.edge.litertlm.LiteRtLmJni", isInAndroidSdk = false)
    public static class MotorRetenido extends SombraLiteRtLm {
        /**
         * Single-use latches: entering the message call, the test's release, and engine deletion;
         * they work because this shadow gets its own sandbox.
         */
        static final CountDownLatch dentro = new CountDownLatch(1), soltar = new CountDownLatch(1), cerrado = new CountDownLatch(1);

        @Implementation @Override
        public String nativeSendMessage(long conversation, String messageJson, String extraContextJson, Integer a,
                RepetitionPenaltyConfig b, NoRepeatNgramConfig c, int[] d, int e, ThinkingConfig f, int g, String h)
                throws JSONException {
            dentro.countDown();
            // Holds the reply until the test releases it, for up to 20 seconds.
            try { soltar.await(20, TimeUnit.SECONDS); } catch (InterruptedException x) { throw new AssertionError(x); }
            return super.nativeSendMessage(conversation, messageJson, extraContextJson, a, b, c, d, e, f, g, h);
        }

        @Implementation @Override
        public void nativeDeleteEngine(long engine) {
            super.nativeDeleteEngine(engine);
            cerrado.countDown();
        }
    }

    @Test
    @Config(shadows = MotorRetenido.class, instrumentedPackages = "com.google.ai.edge.litertlm")  // un sandbox propio
    public void descargaTerminadaNoCierraElMotorEnUso() throws Exception {
        modelo.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(modelo, "rw")) {  // ya descargado (disperso)
            // A sparse file of the expected size counts as already downloaded, without writing any
            // bytes.
            f.setLength(LvAiJson.expectedBytes("gemma-4-e2b"));
        }
        Apoyo.esperar(ai::isModelReady);
        ai.run("r1", "pon_alarma", TOOLS, CTX);
        assertTrue(MotorRetenido.dentro.await(20, TimeUnit.SECONDS));
        // The download finishes at once while a message is still in flight.
        ai.downloadModel("gemma-4-e2b", "", null);
        Apoyo.esperar(() -> String.valueOf(shadowOf(w).getLastEvaluatedJavascript()).contains("\"done\""));
        // Gives the engine up to one second to be closed while the reply is held; the result is
        // not checked.
        MotorRetenido.cerrado.await(1, TimeUnit.SECONDS);
        MotorRetenido.soltar.countDown();
        Apoyo.esperar(() -> String.valueOf(shadowOf(w).getLastEvaluatedJavascript()).startsWith("window.LVAI_onResult"));
        // The held run still returns its call; the quotes are escaped because the JSON sits inside
        // a script string.
        assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains("{\\\"calls\\\":[{\\\"name\\\":\\\"pon_alarma\\\""));
        // Readiness returns after the download, so the engine is loaded again.
        Apoyo.esperar(ai::isModelReady);  // y se vuelve a cargar
    }

    @Test
    public void abrirLectorPapel() throws Exception {
        // Opening fails while the package is not installed.
        assertFalse(ai.openApp("lector-papel", ""));  // sin instalar
        Arranque.instalarLectorPapel();
        File doc = new File(a.getFilesDir(), "docs/factura.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), new byte[] {'%'});

        // A document path plus an uppercase MIME type; the intent below shows the type lowercased.
        assertTrue(ai.openApp("lector-papel", "{\"doc\":\"" + doc.getAbsolutePath() + "\",\"mime\":\"Application/PDF\"}"));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("es.valvonia.lectorpapel", i.getPackage());
        // The file under the files folder is shared through the FileProvider, not as a file path.
        assertEquals("content://com.valvonia.cascaron.fileprovider/files/docs/factura.pdf", i.getData().toString());
        assertEquals("application/pdf", i.getType());
        // The viewer is granted read access to that URI.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With no arguments the app is just launched.
        assertTrue(ai.openApp("lector-papel", ""));
        assertEquals("es.valvonia.lectorpapel",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        // Ids other than the known app are refused.
        assertFalse(ai.openApp("otra-app", ""));
    }
}
