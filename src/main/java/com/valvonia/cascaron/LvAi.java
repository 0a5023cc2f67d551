/*
 * Bridges a WebView page to an on-device LiteRT-LM engine. It downloads model files, keeps at most
 * one Engine loaded and runs single-turn prompts, reporting back through the page's
 * window.LVAI_onProgress and window.LVAI_onResult. Downloads run on netExec. Engine loading,
 * closing, model deletion and inference all run on the single-thread engineExec, so they execute
 * one at a time in the order they were queued, and an engine is never closed in the middle of
 * run(). The chosen model id and backend persist in the "lvai" SharedPreferences. Tool calls the
 * model proposes are handed back to the page and are not run here. openApp can also start an
 * external reader app by package name.
 */
package com.valvonia.cascaron;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.ai.edge.litertlm.Backend;
import com.google.ai.edge.litertlm.Content;
import com.google.ai.edge.litertlm.Contents;
import com.google.ai.edge.litertlm.Conversation;
import com.google.ai.edge.litertlm.ConversationConfig;
import com.google.ai.edge.litertlm.Engine;
import com.google.ai.edge.litertlm.EngineConfig;
import com.google.ai.edge.litertlm.Message;
import com.google.ai.edge.litertlm.OpenApiTool;
import com.google.ai.edge.litertlm.ToolCall;
import com.google.ai.edge.litertlm.ToolKt;
import com.google.ai.edge.litertlm.ToolProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Puente JavaScript para la IA local (LiteRT-LM). Recibe las descripciones de
 * herramientas (tool-calling) y el prompt del sistema; la ejecución de las
 * herramientas NO vive aquí.
 */
public class LvAi {

    private static final String TAG = "LvAi";
    private static final String PREFS = "lvai";
    /**
     * Package name of the external app that openApp starts.
     */
    private static final String LP_PKG = "es.valvonia.lectorpapel";

    private final Context app;
    private final WeakReference<WebView> webRef;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The one thread that serialises engine load, close, model deletion and inference.
     */
    private final ExecutorService engineExec = Executors.newSingleThreadExecutor();
    /**
     * Kept separate so a long download never delays inference.
     */
    private final ExecutorService netExec = Executors.newSingleThreadExecutor();

    /**
     * Volatile because JavaScript bridge threads read these fields while engineExec writes them.
     */
    private volatile Engine engine;
    private volatile String engineModel;
    private volatile String engineBackend;
    /**
     * loading stops more than one background load from being queued; downloading allows only one
     * download at a time.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private final AtomicBoolean downloading = new AtomicBoolean(false);

    public LvAi(Context context, WebView webView) {
        // Using the application context avoids holding an activity. The WebView is held weakly, so
        // page callbacks are silently dropped once it has been collected.
        this.app = context.getApplicationContext();
        this.webRef = new WeakReference<>(webView);
    }

    private SharedPreferences prefs() { return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    private File dir() { File d = new File(app.getFilesDir(), "lvai"); d.mkdirs(); return d; }
    /**
     * Returns null when LvAiJson has no file name for the id.
     */
    private File modelFile(String id) { String f = LvAiJson.fileFor(id); return f == null ? null : new File(dir(), f); }

    private String currentModel() {
        String saved = prefs().getString("model", null);
        // The saved choice wins only if its file exists. Otherwise the first existing file among
        // E2B and then E4B is used, and null means no model is on disk.
        if (saved != null && modelFile(saved) != null && modelFile(saved).isFile()) return saved;
        for (String id : new String[]{LvAiJson.E2B, LvAiJson.E4B})
            if (modelFile(id).isFile()) return id;
        return null;
    }

    /* ============================ estado ============================ */

    @JavascriptInterface
    public boolean isModelReady() {
        // Never blocks: it is true only for an initialised engine. Otherwise, if a model file
        // exists, it starts a background load, so a later call can return true.
        Engine e = engine;
        if (e != null && e.isInitialized()) return true;
        if (currentModel() != null) ensureEngineAsync();
        return false;
    }

    /* ============================ descarga ============================ */

    @JavascriptInterface
    public void downloadModel(String id, String hfToken, String preferredBackend) {
        String url = LvAiJson.urlFor(id);
        File dest = modelFile(id);
        // An unknown id is reported to the page as an "error" progress event, not thrown.
        if (url == null || dest == null) { progress(id, 0, 0, "error"); return; }
        // The preferred backend is saved before the download, so the load that follows it uses
        // that backend.
        if (preferredBackend != null) setBackend(preferredBackend);
        // A second download while one is running gets an error event; the running download carries
        // on.
        if (!downloading.compareAndSet(false, true)) { progress(id, 0, 0, "error"); return; }

        netExec.execute(() -> {
            File part = new File(dest.getPath() + ".part");
            long expected = LvAiJson.expectedBytes(id);
            HttpURLConnection conn = null;
            try {
                // A finished file is recognised only by its exact size matching
                // LvAiJson.expectedBytes.
                if (dest.isFile() && dest.length() == expected) {
                    // Ya descargado: no se vuelve a bajar
                    progress(id, expected, expected, "done");
                } else {
                    // An existing .part file is resumed by asking for the bytes after its length
                    // with a Range header.
                    long resume = part.isFile() ? part.length() : 0;
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(60000);
                    if (resume > 0) conn.setRequestProperty("Range", "bytes=" + resume + "-");
                    int code = conn.getResponseCode();
                    // A 200 reply means the server sent the whole file, so resume is reset and the
                    // part file is opened for overwrite, not append.
                    if (code == HttpURLConnection.HTTP_OK) {
                        resume = 0;
                    } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                        throw new IOException("HTTP " + code);
                    }
                    long remaining = conn.getContentLengthLong();
                    // The expected size is rebuilt from the server's length when it is known; for
                    // example, 100 MB already on disk plus a 400 MB Content-Length gives 500 MB.
                    if (remaining > 0) expected = resume + remaining;
                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(part, resume > 0)) {
                        byte[] buf = new byte[65536];
                        long done = resume, lastEmit = 0;
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            done += n;
                            long now = System.currentTimeMillis();
                            // Progress events go out at most once every 400 ms; the final "done"
                            // event is sent separately.
                            if (now - lastEmit > 400) {
                                progress(id, done, expected, "progress");
                                lastEmit = now;
                            }
                        }
                        // Flushes the data to disk before the size check and the rename.
                        out.getFD().sync();
                    }
                    // On a size mismatch the part file is kept, so the next call resumes from it.
                    if (expected > 0 && part.length() != expected)
                        throw new IOException("incompleto " + part.length() + "/" + expected);
                    // Any old model file is removed first so the rename can replace it.
                    if (dest.exists()) dest.delete();
                    if (!part.renameTo(dest)) throw new IOException("rename");
                    progress(id, expected, expected, "done");
                }
                // Also reached when the file was already complete, so asking for a downloaded
                // model still makes it the current one.
                prefs().edit().putString("model", id).apply();
                // El motor se cierra en su hilo, tras la inferencia en curso.
                engineExec.execute(() -> { closeEngine(); ensureEngineAsync(); });
            } catch (Throwable t) {
                Log.w(TAG, "download", t);
                // The error event carries the bytes in the part file, which is where the next
                // attempt will resume.
                progress(id, part.isFile() ? part.length() : 0, expected, "error");
            } finally {
                if (conn != null) conn.disconnect();
                // Cleared in finally, so another download can start even after a failure.
                downloading.set(false);
            }
        });
    }

    @JavascriptInterface
    public void deleteModel(String id) {
        engineExec.execute(() -> {
            // The engine is closed only if it holds this model; running on engineExec means any
            // queued inference finishes first.
            if (id != null && id.equals(engineModel)) closeEngine();
            File f = modelFile(id);
            if (f != null) { //noinspection ResultOfMethodCallIgnored
                // Removes both the finished file and any partial download.
                f.delete(); new File(f.getPath() + ".part").delete(); }
        });
    }

    @JavascriptInterface
    public void setBackend(String backend) {
        // The normalised value is stored; "gpu" is the default when nothing has been saved.
        String b = LvAiJson.normBackend(backend);
        String prev = prefs().getString("backend", "gpu");
        prefs().edit().putString("backend", b).apply();
        // Nothing is reloaded when the backend is unchanged or no engine exists; the next load
        // reads the stored value.
        if (!b.equals(prev) && engine != null) {
            engineExec.execute(this::closeEngine);
            ensureEngineAsync();
        }
    }

    @JavascriptInterface
    public String activeBackend() { return engineBackend == null ? "" : engineBackend; }

    /* ============================ inferencia ============================ */

    @JavascriptInterface
    public void run(String requestId, String query, String toolJson, String systemPrompt) {
        // Returns at once. The answer reaches the page later through LVAI_onResult, matched by
        // requestId.
        engineExec.execute(() -> {
            Conversation conv = null;
            try {
                // Loads the model on this thread if needed; when no model can be loaded the page
                // gets the model_not_ready error.
                Engine eng = loadEngineBlocking();
                if (eng == null) { result(requestId, LvAiJson.error("model_not_ready")); return; }

                List<ToolProvider> providers = new ArrayList<>();
                for (String desc : LvAiJson.toolDescriptions(toolJson)) {
                    // Each description becomes a tool that only carries the schema, and its
                    // execute always returns an empty object.
                    providers.add(ToolKt.tool(new OpenApiTool() {
                        @Override public String getToolDescriptionJsonString() { return desc; }
                        // La ejecución de herramientas no ocurre aquí; se devuelve un objeto vacío.
                        @Override public String execute(String paramsJsonString) { return "{}"; }
                    }));
                }

                // A new conversation is made for each call, so no history is carried between run
                // calls.
                ConversationConfig cfg = new ConversationConfig(
                        Contents.Companion.of(LvAiJson.systemPrompt(systemPrompt)),
                        Collections.emptyList(),
                        providers, null, false);

                conv = eng.createConversation(cfg);
                Message resp = conv.sendMessage(query == null ? "" : query, new HashMap<>(),
                        null, null, null, null, null, null);
                // names and args are parallel lists: index i of each describes the same tool call.
                List<String> names = new ArrayList<>();
                List<Map<String, Object>> args = new ArrayList<>();
                if (resp.getToolCalls() != null) {
                    for (ToolCall tc : resp.getToolCalls()) {
                        names.add(tc.getName());
                        args.add(tc.getArguments());
                    }
                }
                StringBuilder text = new StringBuilder();
                if (resp.getContents() != null) {
                    for (Content c : resp.getContents().getContents()) {
                        // Only text parts are joined into the reply; any other content is dropped.
                        if (c instanceof Content.Text) text.append(((Content.Text) c).getText());
                    }
                }
                result(requestId, LvAiJson.result(names, args, text.toString()));
            } catch (Throwable t) {
                Log.w(TAG, "run", t);
                // When the exception has no message, the error text is "null".
                result(requestId, LvAiJson.error(String.valueOf(t.getMessage())));
            } finally {
                // The conversation is always closed, but the engine stays loaded for the next
                // call.
                if (conv != null) try { conv.close(); } catch (Throwable ignore) {}
            }
        });
    }

    /* ============================ apps externas ============================ */

    @JavascriptInterface
    public boolean openApp(String target, String payloadJson) {
        // Only the target "lector-papel" is handled; any other target returns false.
        if (!"lector-papel".equals(target)) return false;
        try {
            String doc = null, mime = null;
            if (payloadJson != null && !payloadJson.isEmpty()) {
                org.json.JSONObject p = new org.json.JSONObject(payloadJson);
                doc = p.optString("doc", null);
                mime = p.optString("mime", null);
            }
            Intent i;
            if (doc != null && !doc.isEmpty()) {
                Uri uri;
                if (doc.startsWith("content://")) uri = Uri.parse(doc);
                else {
                    File f = new File(doc.startsWith("file://") ? Uri.parse(doc).getPath() : doc);
                    uri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", f);
                }
                i = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, LvAiJson.lectorMime(mime, doc))
                        .setPackage(LP_PKG)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // With no document the app is simply launched, and false means it is not
                // installed.
                i = app.getPackageManager().getLaunchIntentForPackage(LP_PKG);
                if (i == null) return false;
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            app.startActivity(i);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "openApp", t);
            return false;
        }
    }

    /* ============================ motor ============================ */

    private void ensureEngineAsync() {
        // The loading flag keeps at most one background load queued at a time.
        if (engine != null) return;
        if (!loading.compareAndSet(false, true)) return;
        engineExec.execute(() -> {
            // Reset in finally, so a load that throws does not block later attempts.
            try { loadEngineBlocking(); } finally { loading.set(false); }
        });
    }

    /**
     * Only called on engineExec, from run() and from the task queued by ensureEngineAsync.
     */
    private Engine loadEngineBlocking() {
        if (engine != null) return engine;
        String id = currentModel();
        if (id == null) return null;
        String path = modelFile(id).getAbsolutePath();
        String want = prefs().getString("backend", "gpu");
        String cacheDir = app.getCacheDir().getAbsolutePath();

        // GPU is tried first when it is preferred, and any failure falls through to CPU. For
        // example, with "gpu" saved and GPU initialisation throwing, engineBackend ends up as
        // "cpu".
        if ("gpu".equals(want)) {
            try {
                EngineConfig cfg = new EngineConfig(path, new Backend.GPU(),
                        null, null, null, null, cacheDir);
                Engine e = new Engine(cfg);
                e.initialize();
                // The fields are set only after initialize() succeeds, so readers never see a
                // half-built engine.
                engine = e; engineModel = id; engineBackend = "gpu";
                return e;
            } catch (Throwable t) {
                Log.w(TAG, "GPU falló, paso a CPU", t);
            }
        }
        try {
            EngineConfig cfg = new EngineConfig(path, new Backend.CPU(),
                    null, null, null, null, cacheDir);
            Engine e = new Engine(cfg);
            e.initialize();
            engine = e; engineModel = id; engineBackend = "cpu";
            return e;
        } catch (Throwable t) {
            Log.w(TAG, "CPU falló", t);
            // Returning null makes run() report model_not_ready.
            return null;
        }
    }

    private void closeEngine() {
        Engine e = engine;
        // The fields are cleared before closing, so other threads stop using the engine before
        // close() runs.
        engine = null; engineModel = null; engineBackend = null;
        if (e != null) try { e.close(); } catch (Throwable ignore) {}
    }

    public void shutdown() {
        // The close is queued before shutdown, so it runs after any pending inference, while
        // netExec is interrupted at once.
        engineExec.execute(this::closeEngine);
        engineExec.shutdown();
        netExec.shutdownNow();
    }

    /* ============================ hooks a la UI ============================ */

    private void js(String code) {
        // evaluateJavascript is posted to the main looper because WebView calls must run on its
        // thread.
        main.post(() -> {
            WebView w = webRef.get();
            if (w != null) w.evaluateJavascript(code, null);
        });
    }

    private void progress(String id, long received, long total, String state) {
        // The && guard makes the call do nothing when the page has no handler; string arguments go
        // through LvAiJson.js before being put into the script.
        js("window.LVAI_onProgress&&window.LVAI_onProgress("
                + LvAiJson.js(id) + "," + received + "," + total + "," + LvAiJson.js(state) + ")");
    }

    private void result(String requestId, String json) {
        // The result JSON reaches the page as a string argument, passed through LvAiJson.js like
        // the request id.
        js("window.LVAI_onResult&&window.LVAI_onResult(" + LvAiJson.js(requestId) + "," + LvAiJson.js(json) + ")");
    }
}
