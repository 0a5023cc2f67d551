/*
 * Exposes the app's Java services to page scripts, registered by the activity under the name the
 * pages call. Nearly every string-returning method hands its work to json() as a lambda, so
 * results and thrown exceptions both reach the page as text. The activity, WebView, module store,
 * preferences and speech engine are shared with the activity that builds this object and are never
 * replaced. The boolean and void methods bypass json() and pass the underlying result straight
 * back.
 */
package com.valvonia.cascaron;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puente JavaScript "LvBridge": módulos, preferencias de la app, respaldo
 * universal, audio y voz. Cada método es una o dos llamadas a las clases de la
 * app; devuelve texto JSON, o {@code {"error":"..."}} si algo falla.
 */
public final class LvBridge {

    /**
     * Reply for calls whose underlying action returns nothing.
     */
    private static final String OK = "{\"ok\":true}";

    private final Activity act;
    private final WebView web;
    private final ModuleStore store;
    private final AppPrefs prefs;
    private final LvTts tts;

    public LvBridge(Activity act, WebView web, ModuleStore store, AppPrefs prefs, LvTts tts) {
        this.act = act;
        this.web = web;
        this.store = store;
        this.prefs = prefs;
        this.tts = tts;
    }

    /** toString() de lo que devuelve c; el error como JSON. */
    private static String json(Callable<Object> c) {
        try {
            // A null result becomes the JSON literal null, which is why readData on a module with
            // no data yields the string "null" rather than an error.
            Object r = c.call();
            return r == null ? "null" : r.toString();
        } catch (Exception e) {
            // Any exception, including bad JSON or bad Base64, is turned into an error object
            // built from its message.
            return LvAiJson.error(e.getMessage());
        }
    }

    /* ============================ módulos ============================ */

    @JavascriptInterface
    public String listModules() { return json(store::listModules); }

    @JavascriptInterface
    public String installModule(String zipBase64, String id, String nombre) {
        // Base64.DEFAULT accepts wrapped input; an empty string decodes to an empty array, which
        // the store rejects as an empty zip.
        return json(() -> store.installZipBytes(Base64.decode(zipBase64, Base64.DEFAULT), id, nombre));
    }

    @JavascriptInterface
    public String downloadModule(String url, String id) { return json(() -> store.downloadAndInstall(url, id)); }

    @JavascriptInterface
    public String catalog() { return json(store::loadEmbeddedCatalog); }

    @JavascriptInterface
    public String catalogRemote() { return json(store::fetchCatalogRemote); }

    /**
     * Returns the store's boolean directly instead of JSON text.
     */
    @JavascriptInterface
    public boolean uninstallModule(String id, boolean deleteData) { return store.uninstall(id, deleteData); }

    @JavascriptInterface
    public boolean openModule(String id) {
        // Resolving the entry URL is what can fail, so an unknown id gives false without touching
        // the WebView.
        try {
            String url = store.moduleEntryUrl(id);
            // Bridge calls do not arrive on the main thread and WebView methods must run there, so
            // the load is posted; true only means it was queued.
            act.runOnUiThread(() -> web.loadUrl(url));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public String readData(String id) { return json(() -> store.readData(id)); }

    @JavascriptInterface
    public String writeData(String id, String json) {
        // store.writeData returns nothing, so the lambda supplies the ok reply; a rejected write
        // surfaces as an error and the old data is kept.
        return json(() -> { store.writeData(id, json); return OK; });
    }

    @JavascriptInterface
    public String exportBackup() { return json(store::exportBackup); }

    /* ============================ preferencias ============================ */

    @JavascriptInterface
    public String appPrefs() { return json(prefs::toJson); }

    @JavascriptInterface
    public String saveWizardCompleto() {
        return json(() -> { prefs.saveWizardCompleto(); return OK; });
    }

    @JavascriptInterface
    public String saveWizardCustom(String modulesJsonArray) {
        return json(() -> {
            // Malformed array text throws here and is reported through json().
            JSONArray arr = new JSONArray(modulesJsonArray);
            List<String> mods = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) mods.add(arr.optString(i, null));
            // The list keeps the array's order, element for element.
            prefs.saveWizardCustom(mods);
            return OK;
        });
    }

    /* ============================ respaldo universal ============================ */

    @JavascriptInterface
    public String receiveLocalStorageDump(String json) {
        return json(() -> {
            // The page's localStorage object is parsed, merged with module data and preferences by
            // buildPayload, then written to the public file; the script injected on pause is what
            // calls this.
            LvBackup.writePublicJson(act, LvBackup.buildPayload(act, store, new JSONObject(json)));
            return OK;
        });
    }

    /* ============================ voz ============================ */

    @JavascriptInterface
    public void speak(String text, String lang, float rate, float pitch) { tts.speak(text, lang, rate, pitch); }

    @JavascriptInterface
    public void stopSpeaking() { tts.cancel(); }

    /**
     * Returned as a plain status word, not JSON.
     */
    @JavascriptInterface
    public String ttsStatus() { return tts.status(); }

    /* ============================ audio ============================ */

    @JavascriptInterface
    public String saveAudio(String base64, String name, String mime) {
        // Decoded bytes are saved through LvMedia; an empty string decodes to no bytes and comes
        // back as an error.
        return json(() -> LvMedia.saveAudio(act, Base64.decode(base64, Base64.DEFAULT), name, mime));
    }

    @JavascriptInterface
    public String listRecordings() { return json(() -> LvMedia.listRecordings(act)); }

    @JavascriptInterface
    public String copyAudioToCache(String uri, String name) {
        // The content URI is copied into the cache folder that the asset loader serves, and the
        // page gets back a URL it can load.
        return json(() -> LvMedia.cacheUrl(LvMedia.copyUriToCache(act, Uri.parse(uri), name)));
    }
}
