/*
 * Runs as one JUnit test that starts MainActivity under Robolectric and prints what it finds,
 * without asserting anything.
 */
package com.valvonia.cascaron.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.valvonia.cascaron.MainActivity;
import com.valvonia.cascaron.ModuleStore;
import com.valvonia.cascaron.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * El arranque de la app bajo Robolectric, que hace de host Android: lanza MainActivity por su
 * ciclo de vida, espera a que se extraigan los módulos embebidos e imprime la URL que cargó la
 * WebView, las interfaces JavaScript registradas y los módulos instalados.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // La parte del host: el MediaStore del dispositivo, Lector Papel y el motor de voz, que
        // avisa de su onInit.
        Robolectric.setupContentProvider(ProveedorMediaStore.class, "media");
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        instalarLectorPapel();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow TextToSpeech never calls onInit by itself, unlike a device engine, so the
        // harness calls it with SUCCESS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        WebView w = a.findViewById(R.id.webview);
        long fin = System.currentTimeMillis() + 60000;
        // Polls for up to 60 seconds while idling the main looper; if time runs out, it prints a
        // null URL instead of failing.
        while (shadowOf(w).getLastLoadedUrl() == null && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("URL cargada: " + shadowOf(w).getLastLoadedUrl());
        for (String nombre : new String[] {"LvAi", "LvBridge"}) {
            Object o = shadowOf(w).getJavascriptInterface(nombre);
            System.out.println("Interfaz JS " + nombre + ": " + (o == null ? "no registrada" : o.getClass().getName()));
        }
        JSONArray mods = new ModuleStore(a).listModules();
        System.out.println("Módulos instalados (" + mods.length() + "):");
        for (int i = 0; i < mods.length(); i++) {
            JSONObject m = mods.getJSONObject(i);
            System.out.println("  " + m.getString("id") + "  " + m.getString("nombre") + "  " + m.getString("entrada"));
        }
        c.pause().stop().destroy();
    }

    /** Otra app del dispositivo, Lector Papel, instalada con su actividad de inicio. */
    public static void instalarLectorPapel() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "es.valvonia.lectorpapel";
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(pi);
        ComponentName inicio = new ComponentName(pi.packageName, pi.packageName + ".Inicio");
        pm.addActivityIfNotPresent(inicio);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(inicio, f);
    }
}
