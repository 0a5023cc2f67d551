/*
 * Wraps the system text-to-speech engine and tracks its readiness, speaking state and last error
 * in thread-safe fields. Setup is asynchronous. The constructor starts the engine, and onInit
 * later picks a language and a Spanish voice. It then installs the progress listener and only last
 * marks the instance ready. speak refuses text until ready, clamps rate and pitch, and flushes any
 * queued speech. The listener clears the speaking flag and runs the optional end callback. cancel
 * and shutdown stop output, and after shutdown the instance stays not ready.
 */
package com.valvonia.cascaron;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Motor TTS Android local: habla con el motor del sistema, prefiriendo una voz
 * en español (es-ES) cuando está disponible.
 */
public final class LvTts implements TextToSpeech.OnInitListener {

    private static final String TAG = "LvTts";

    private final TextToSpeech tts;
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicBoolean speaking = new AtomicBoolean(false);
    private volatile String lastError = "";
    /**
     * Optional callback run when an utterance finishes or fails; it runs on whatever thread the
     * engine uses for progress callbacks.
     */
    private volatile Runnable onEndUi;

    public LvTts(Context ctx) {
        // The application context keeps the engine from holding an Activity; onInit is called
        // later with the result.
        tts = new TextToSpeech(ctx.getApplicationContext(), this);
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            lastError = "init_failed";
            ready.set(false);
            Log.e(TAG, "TTS init failed: " + status);
            return;
        }
        // Tries es-ES first, then the device default locale.
        Locale es = new Locale("es", "ES");
        int r = tts.setLanguage(es);
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            r = tts.setLanguage(Locale.getDefault());
        }
        // A language failure is recorded but does not block readiness, and status() reports
        // "ready" once ready is set.
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            lastError = "lang_unsupported";
            Log.w(TAG, "TTS language unsupported, using default engine locale");
        }
        preferSpanishVoice();
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                speaking.set(true);
            }

            @Override
            public void onDone(String utteranceId) {
                speaking.set(false);
                Runnable r = onEndUi;
                if (r != null) {
                    r.run();
                }
            }

            @Override
            public void onError(String utteranceId) {
                speaking.set(false);
                lastError = "utterance_error";
                Runnable r = onEndUi;
                if (r != null) {
                    r.run();
                }
            }
        });
        // Set only after the listener is installed, so no speak call can run before the end
        // callback is wired.
        ready.set(true);
        Log.i(TAG, "TTS ready");
    }

    /**
     * An es-ES voice is taken at once; otherwise the first other Spanish voice found in the set is
     * kept, and errors leave the engine's voice unchanged.
     */
    private void preferSpanishVoice() {
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices == null || voices.isEmpty()) {
                return;
            }
            Voice best = null;
            for (Voice v : voices) {
                if (v == null) {
                    continue;
                }
                Locale loc = v.getLocale();
                if (loc == null) {
                    continue;
                }
                String lang = loc.getLanguage() == null ? "" : loc.getLanguage();
                String country = loc.getCountry() == null ? "" : loc.getCountry();
                if (!"es".equalsIgnoreCase(lang)) {
                    continue;
                }
                if ("ES".equalsIgnoreCase(country)) {
                    best = v;
                    break;
                }
                if (best == null) {
                    best = v;
                }
            }
            if (best != null) {
                tts.setVoice(best);
                Log.i(TAG, "TTS voice: " + best.getName() + " " + best.getLocale());
            }
        } catch (Exception e) {
            Log.w(TAG, "preferSpanishVoice", e);
        }
    }

    public void setOnEndUi(Runnable r) {
        onEndUi = r;
    }

    public boolean isReady() {
        return ready.get();
    }

    public boolean isSpeaking() {
        // The local flag covers the gap between the speak call and onStart; the engine is asked
        // directly only once it is ready.
        return speaking.get() || (ready.get() && tts.isSpeaking());
    }

    public String status() {
        if (!ready.get()) {
            return lastError.isEmpty() ? "init" : lastError;
        }
        return speaking.get() ? "speaking" : "ready";
    }

    /**
     * Blank text is ignored silently, and text arriving before onInit succeeds only sets lastError
     * to not_ready.
     */
    public void speak(String text, String lang, float rate, float pitch) {
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        if (!ready.get()) {
            lastError = "not_ready";
            return;
        }
        try {
            if (lang != null && !lang.isEmpty()) {
                // "es_MX" and "es-MX" both become Locale("es","MX"), while "pt" becomes
                // Locale("pt").
                String[] parts = lang.replace('_', '-').split("-");
                Locale loc = parts.length >= 2
                        ? new Locale(parts[0], parts[1])
                        : new Locale(parts[0]);
                tts.setLanguage(loc);
            }
            if (rate < 0.1f) {
                rate = 0.1f;
            }
            if (rate > 2f) {
                rate = 2f;
            }
            // With both clamps applied, the rate that reaches the engine lies in 0.5 to 2; for
            // example, 0.2 becomes 0.5.
            tts.setSpeechRate(Math.max(0.5f, Math.min(2f, rate)));
            if (pitch < 0.5f) {
                pitch = 0.5f;
            }
            if (pitch > 2f) {
                pitch = 2f;
            }
            tts.setPitch(pitch);
            Bundle params = new Bundle();
            String uid = "lv-" + System.currentTimeMillis();
            // Marked before the call so isSpeaking is already true while the utterance is queued;
            // QUEUE_FLUSH drops anything still pending.
            speaking.set(true);
            int q = tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, uid);
            if (q != TextToSpeech.SUCCESS) {
                speaking.set(false);
                lastError = "speak_failed";
            }
        } catch (Exception e) {
            speaking.set(false);
            lastError = e.getMessage() != null ? e.getMessage() : "speak_ex";
            Log.e(TAG, "speak", e);
        }
    }

    public void cancel() {
        try {
            if (ready.get()) {
                tts.stop();
            }
        } catch (Exception ignored) {
        }
        // The listener has no onStop handler, so the flag is cleared here after stopping.
        speaking.set(false);
    }

    public void shutdown() {
        try {
            tts.stop();
            tts.shutdown();
        } catch (Exception ignored) {
        }
        // After shutdown the engine cannot be reused, and speak then only records not_ready.
        ready.set(false);
    }
}
