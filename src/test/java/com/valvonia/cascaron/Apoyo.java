/*
 * Shared test helpers: start MainActivity under Robolectric and wait until its start page loads.
 * Poll a condition while draining the main looper. Build small zips in memory. Fetch a URL through
 * the activity's own WebViewClient, so the asset loader's path mapping is exercised.
 */
package com.valvonia.cascaron;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;

/** Ayudas de las pruebas: arrancar la app, esperar al hilo principal, pedir una URL a la WebView. */
final class Apoyo {

    private Apoyo() {}

    static MainActivity arrancar() {
        // setup() drives the activity through creation and resume.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Embedded modules unpack on a worker thread, so the start page is loaded only later;
        // waiting for it keeps every test on a finished install.
        esperar(() -> shadowOf(web(a)).getLastLoadedUrl() != null);
        return a;
    }

    static WebView web(MainActivity a) {
        return a.findViewById(R.id.webview);
    }

    /**
     * Polls for up to 20 seconds, idling the main looper each round so runOnUiThread posts from
     * worker threads get run.
     */
    static void esperar(BooleanSupplier cond) {
        long fin = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) fail("tiempo agotado");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Un zip con esas entradas, cada una con un párrafo que la nombra. */
    static byte[] zip(String... nombres) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (String n : nombres) {
                z.putNextEntry(new ZipEntry(n));
                // Every entry holds HTML, so any of them counts as a page for the store's checks.
                z.write(("<p>" + n + "</p>").getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    /** Lo que la WebView recibiría al pedir la URL, vía su WebViewClient. */
    static byte[] servir(WebView w, String url) throws Exception {
        // A minimal main-frame GET request; only getUrl matters to the asset loader.
        WebResourceRequest req = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceResponse r = shadowOf(w).getWebViewClient().shouldInterceptRequest(w, req);
        // Null means no path handler matched the URL.
        if (r == null) return null;
        try (InputStream in = r.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
