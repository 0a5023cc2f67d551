/*
 * Starts the app: one WebView, served from two internal folders through an asset loader, with the
 * "LvAi" and "LvBridge" objects for page scripts. On first run, modules listed in the embedded
 * catalog with a zip in assets are unpacked on a worker thread behind a progress overlay. Only
 * then is the first visible installed module opened. At start it may also offer to restore a
 * public backup from another install. On every pause it asks the page to dump localStorage into
 * that backup. The file chooser and the speech engine's end event are routed back into the WebView
 * through callbacks held here.
 */
package com.valvonia.cascaron;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Arranque: una sola WebView con los módulos offline servidos desde
 * {@code https://appassets.androidplatform.net/}. Los módulos embebidos en
 * {@code assets/modulos/} se instalan la primera vez, fuera del hilo principal.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    /**
     * Request code used to match the chooser result in onActivityResult.
     */
    private static final int REQ_ARCHIVO = 1;

    private WebView webView;
    private ModuleStore store;
    private AppPrefs appPrefs;
    private LvAi lvAi;
    private LvTts tts;
    /**
     * The single pending file-chooser callback; it must be answered exactly once, so it is cleared
     * after use.
     */
    private ValueCallback<Uri[]> archivoCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        WebSettings s = webView.getSettings();
        // Modules are script pages, and DOM storage is needed for the localStorage that the backup
        // dump and restore script work on.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);

        appPrefs = new AppPrefs(this);
        // Preference migration runs before anything reads preferences, including the
        // visible-module list used to pick the start page.
        appPrefs.migrateK9();
        store = new ModuleStore(this);

        // Requests under the two prefixes on the loader's domain are served from internal storage:
        // installed modules and the audio cache.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/modules/",
                        new WebViewAssetLoader.InternalStoragePathHandler(this, store.getModulesDir()))
                .addPathHandler("/" + LvMedia.CACHE_DIR + "/",
                        new WebViewAssetLoader.InternalStoragePathHandler(this, LvMedia.cacheDir(this)))
                .build();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // For unmatched URLs the loader returns null, so the WebView fetches them
                // normally.
                return loader.shouldInterceptRequest(request.getUrl());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // A chooser still open is cancelled with null before the new one takes its place,
                // so no callback is left unanswered.
                if (archivoCallback != null) archivoCallback.onReceiveValue(null);
                archivoCallback = callback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, LvAiJson.chooserMimes(params.getAcceptTypes()));
                startActivityForResult(i, REQ_ARCHIVO);
                return true;
            }
        });

        tts = new LvTts(this);
        // The speech engine may report the end off the main thread; the && guard lets pages
        // without LVTTS_onEnd ignore the event.
        tts.setOnEndUi(() -> runOnUiThread(() ->
                webView.evaluateJavascript("window.LVTTS_onEnd&&window.LVTTS_onEnd()", null)));

        lvAi = new LvAi(this, webView);
        webView.addJavascriptInterface(lvAi, "LvAi");
        // These interface names are what page scripts and the tests look up.
        webView.addJavascriptInterface(new LvBridge(this, webView, store, appPrefs, tts), "LvBridge");

        // Installation returns at once when work moves to a thread, so the restore dialog can
        // appear over the progress overlay.
        instalarEmbebidos();
        ofrecerRecuperar();
    }

    /** Copia pública de otra instalación (p. ej. tras reinstalar): se ofrece recuperarla. */
    private void ofrecerRecuperar() {
        JSONObject copia = LvBackup.readPublicJson(this);
        // shouldOfferRestore decides on the copy's contents; the tests show it skips this
        // install's own copy and one already declined.
        if (!LvBackup.shouldOfferRestore(this, copia)) return;
        String escrito = copia.optString("escrito", "");
        new AlertDialog.Builder(this)
                .setTitle("Copia de tus datos")
                .setMessage("Hay una copia de tus datos del " + LvBackup.formatEscritoHuman(escrito)
                        + ". ¿Quieres recuperarla?")
                .setPositiveButton("Recuperar", (d, w) -> {
                    try {
                        // Files and preferences are restored first, then localStorage through
                        // injected script, and the reload makes the page read both.
                        LvBackup.applyRestore(this, store, copia);
                        String js = LvBackup.localStorageRestoreJs(copia);
                        if (js != null) webView.evaluateJavascript(js, null);
                        webView.reload();
                    } catch (Exception e) {
                        Log.w(TAG, "recuperar", e);
                    }
                })
                .setNegativeButton("Ahora no", (d, w) -> LvBackup.markDeclined(this, escrito))
                .show();
    }

    /** Instala los módulos de assets/modulos/ que falten; luego abre el inicio. */
    private void instalarEmbebidos() {
        List<JSONObject> pendientes = new ArrayList<>();
        try {
            JSONArray mods = store.loadEmbeddedCatalog().optJSONArray("modulos");
            List<String> zips = Arrays.asList(getAssets().list("modulos"));
            for (int i = 0; mods != null && i < mods.length(); i++) {
                JSONObject m = mods.getJSONObject(i);
                String id = m.optString("id");
                // Pending means listed in the catalog, not yet installed, and shipped as an id.zip
                // asset; a catalog error leaves the list empty and the start page opens directly.
                if (!store.isInstalled(id) && zips.contains(id + ".zip")) pendientes.add(m);
            }
        } catch (Exception e) {
            Log.w(TAG, "catálogo embebido", e);
        }
        if (pendientes.isEmpty()) {
            abrirInicio();
            return;
        }
        View overlay = findViewById(R.id.extract_overlay);
        ProgressBar bar = findViewById(R.id.extract_bar);
        TextView label = findViewById(R.id.extract_label);
        overlay.setVisibility(View.VISIBLE);
        // The bar counts modules; with three pending it shows 0, 1 and 2 as each starts, then 3
        // when all are done.
        bar.setMax(pendientes.size());
        bar.setProgress(0);
        // Unpacking is blocking I/O, so it runs off the main thread; every view update is posted
        // back.
        new Thread(() -> {
            try {
                for (int i = 0; i < pendientes.size(); i++) {
                    JSONObject m = pendientes.get(i);
                    String nombre = m.optString("nombre", m.optString("id"));
                    // Copy of the loop index, since the posted lambda needs an effectively final
                    // value.
                    final int n = i;
                    runOnUiThread(() -> { bar.setProgress(n); label.setText(nombre); });
                    store.installZipBytes(leerAsset("modulos/" + m.optString("id") + ".zip"),
                            m.optString("id"), nombre);
                }
                runOnUiThread(() -> {
                    bar.setProgress(pendientes.size());
                    overlay.setVisibility(View.GONE);
                    abrirInicio();
                });
            } catch (Exception e) {
                Log.w(TAG, "instalar embebidos", e);
                // On failure the overlay stays up with the message, and the start page is never
                // opened.
                runOnUiThread(() -> label.setText("Error: " + e.getMessage()));
            }
        }, "lv-extraer").start();
    }

    private void abrirInicio() {
        // Takes the first visible module that is installed and whose entry URL resolves; if none
        // qualifies, nothing is loaded.
        for (String id : appPrefs.getVisibleModules()) {
            if (!store.isInstalled(id)) continue;
            try {
                webView.loadUrl(store.moduleEntryUrl(id));
                return;
            } catch (Exception e) {
                Log.w(TAG, "inicio " + id, e);
            }
        }
    }

    private byte[] leerAsset(String ruta) throws Exception {
        // The whole asset is read into memory, because installZipBytes takes a byte array.
        try (InputStream in = getAssets().open(ruta)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, or with no chooser pending, are ignored.
        if (requestCode != REQ_ARCHIVO || archivoCallback == null) return;
        // parseResult yields null on cancel, which the WebView treats as no file chosen.
        archivoCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        archivoCallback = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // La página responde por LvBridge.receiveLocalStorageDump.
        webView.evaluateJavascript(LvBackup.localStorageDumpJs(), null);
    }

    @Override
    protected void onDestroy() {
        // Both helpers are released before the activity is torn down.
        lvAi.shutdown();
        tts.shutdown();
        super.onDestroy();
    }
}
