package com.valvonia.cascaron;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistencia de audio en dispositivo:
 * - Publicación en Music/ValvoNia (MediaStore), con Documents/ValvoNia como respaldo.
 * - Copia bajo cacheDir/user-audio para WebView.
 */
public final class LvMedia {

    private static final String TAG = "LvMedia";

    public static final String FOLDER = "ValvoNia";
    public static final String CACHE_DIR = "user-audio";

    private LvMedia() {}

    /** URL de WebView de un archivo de cacheDir: CACHE_DIR y su nombre, codificado. */
    public static String cacheUrl(File cached) {
        // The host is fixed and the path is CACHE_DIR plus the encoded file name, so only files
        // inside cacheDir map to a valid URL; a name with a space becomes %20 in the URL.
        return "https://appassets.androidplatform.net/" + CACHE_DIR + "/" + Uri.encode(cached.getName());
    }

    /**
     * Resolves the cache subfolder and creates it on demand; mkdirs returns false when the folder
     * already exists, so its result is ignored.
     */
    public static File cacheDir(Context ctx) {
        File dir = new File(ctx.getCacheDir(), CACHE_DIR);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    /** MIME por extensión (grabaciones browser suelen ser .webm). */
    public static String mimeFromName(String displayName) {
        if (displayName == null) return "audio/mpeg";
        // Matching is done on the lowercased name with ROOT locale, so "Take.WEBM" gives
        // audio/webm; unknown or missing extensions fall back to audio/mpeg.
        String n = displayName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".webm") || n.endsWith(".weba")) return "audio/webm";
        if (n.endsWith(".ogg") || n.endsWith(".oga")) return "audio/ogg";
        if (n.endsWith(".m4a") || n.endsWith(".mp4")) return "audio/mp4";
        if (n.endsWith(".aac")) return "audio/aac";
        if (n.endsWith(".flac")) return "audio/flac";
        return "audio/mpeg";
    }

    /**
     * Returns a JSON summary for the WebView; an exception from the Documents fallback or from the
     * cache copy reaches the caller.
     */
    public static JSONObject saveAudio(
            Context ctx,
            byte[] data,
            String desiredName,
            String mime) throws Exception {
        if (data == null || data.length == 0) throw new IllegalArgumentException("vacío");
        String name = sanitizeName(desiredName);
        // An explicit non-empty MIME wins; otherwise it is guessed from the cleaned name, e.g.
        // "clip.ogg" gives audio/ogg.
        String m = (mime == null || mime.isEmpty()) ? mimeFromName(name) : mime;
        String pubPath;
        Uri pubUri;

        // Music goes into the Audio collection, and any failure there retries the same bytes into
        // the Files collection under Documents.
        try {
            pubPath = Environment.DIRECTORY_MUSIC + "/" + FOLDER;
            pubUri = insertMediaStore(ctx, data, name, m, pubPath, true);
        } catch (Exception e) {
            Log.w(TAG, "MediaStore Music falló, Documents", e);
            pubPath = Environment.DIRECTORY_DOCUMENTS + "/" + FOLDER;
            pubUri = insertMediaStore(ctx, data, name, m, pubPath, false);
        }

        File cached = copyToCache(ctx, data, name);
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("uri", pubUri != null ? pubUri.toString() : JSONObject.NULL);
        out.put("name", name);
        out.put("mime", m);
        out.put("bytes", data.length);
        // relativePath reports which of the two folders was actually used, so the caller can tell
        // that the fallback happened.
        out.put("relativePath", pubPath);
        out.put("folder", FOLDER);
        if (cached != null) {
            out.put("cachePath", cached.getAbsolutePath());
            out.put("url", cacheUrl(cached));
        }
        return out;
    }

    /**
     * Inserts a MediaStore row, writes the bytes to it, then publishes it; the music flag picks
     * the Audio collection or the generic Files collection.
     */
    private static Uri insertMediaStore(
            Context ctx,
            byte[] data,
            String name,
            String mime,
            String relativePath,
            boolean music) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        // RELATIVE_PATH and IS_PENDING exist only from Android Q on; pending keeps the
        // half-written row hidden from other apps until it is cleared below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        Uri collection;
        if (music) {
            collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Files.getContentUri("external");
        }
        Uri uri = cr.insert(collection, cv);
        if (uri == null) throw new IllegalStateException("MediaStore insert null");
        try (OutputStream os = cr.openOutputStream(uri)) {
            if (os == null) throw new IllegalStateException("no OutputStream");
            os.write(data);
            os.flush();
        } catch (Exception e) {
            // Sin los bytes escritos, la fila pendiente no se deja huérfana.
            cr.delete(uri, null, null);
            throw e;
        }
        // Clearing IS_PENDING only after the bytes are written and flushed is what makes the file
        // visible to other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cv.clear();
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(uri, cv, null, null);
        }
        return uri;
    }

    /** Copia URI content:// a caché para WebView. */
    public static File copyUriToCache(Context ctx, Uri uri, String desiredName) throws Exception {
        String name;
        if (desiredName != null && !desiredName.isEmpty()) {
            name = sanitizeName(desiredName);
        } else {
            String segment = uri.getLastPathSegment();
            // With no last segment, a timestamped .bin name is used.
            if (segment == null) segment = "audio-" + System.currentTimeMillis() + ".bin";
            // Only the text after the last slash is kept, e.g. segment "primary:Music/clip"
            // becomes "clip", which has no dot and so becomes "clip.m4a".
            int slash = segment.lastIndexOf('/');
            if (slash >= 0) segment = segment.substring(slash + 1);
            name = sanitizeName(segment);
            if (!name.contains(".")) name = name + ".m4a";
        }
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IllegalArgumentException("no se pudo abrir URI");
            // 80 * 1024 * 1024 = 83,886,080 bytes; a larger source throws instead of filling
            // memory.
            byte[] data = readAll(in, 80 * 1024 * 1024);
            return copyToCache(ctx, data, name);
        }
    }

    /**
     * Overwrites any cached file with the same cleaned name; a write failure throws to the caller.
     */
    public static File copyToCache(Context ctx, byte[] data, String desiredName) throws Exception {
        File dir = cacheDir(ctx);
        File out = new File(dir, sanitizeName(desiredName));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(data);
            fos.flush();
        }
        return out;
    }

    /** Lista hasta 50 grabaciones recientes (MediaStore). */
    public static JSONArray listRecordings(Context ctx) {
        JSONArray arr = new JSONArray();
        try {
            Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] proj = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.MIME_TYPE,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_ADDED,
            };
            String sel = null;
            String[] args = null;
            // RELATIVE_PATH can only be filtered from Q on; the LIKE pattern matches FOLDER
            // anywhere in the path, so both Music/ValvoNia and deeper paths match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sel = MediaStore.Audio.Media.RELATIVE_PATH + " LIKE ?";
                args = new String[]{"%" + FOLDER + "%"};
            }
            String order = MediaStore.Audio.Media.DATE_ADDED + " DESC";
            try (Cursor c = ctx.getContentResolver().query(collection, proj, sel, args, order)) {
                if (c == null) return arr;
                int limit = 50;
                int count = 0;
                // Stops after 50 rows even if the cursor has more; rows arrive newest first due to
                // the DATE_ADDED DESC order.
                while (c.moveToNext() && count < limit) {
                    long id = c.getLong(0);
                    Uri uri = Uri.withAppendedPath(collection, String.valueOf(id));
                    JSONObject o = new JSONObject();
                    o.put("uri", uri.toString());
                    o.put("name", c.getString(1));
                    o.put("mime", c.getString(2));
                    // A NULL size or date is reported as 0 rather than omitted.
                    o.put("bytes", c.isNull(3) ? 0 : c.getLong(3));
                    o.put("added", c.isNull(4) ? 0 : c.getLong(4));
                    arr.put(o);
                    count++;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "listRecordings", e);
        }
        return arr;
    }

    /**
     * Blank or null input gets a timestamped .webm name.
     */
    public static String sanitizeName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "grabacion-" + System.currentTimeMillis() + ".webm";
        }
        // Each run of characters not allowed in file names becomes one underscore, e.g.
        // "a/b::c.wav" becomes "a_b_c.wav"; the result is cut to 120 characters, which can drop
        // the extension.
        String s = name.trim().replaceAll("[\\\\/:*?\"<>|]+", "_");
        if (s.length() > 120) s = s.substring(0, 120);
        return s;
    }

    /**
     * Buffers the whole stream in 8 KiB reads and throws as soon as the running total passes
     * maxBytes.
     */
    private static byte[] readAll(InputStream in, int maxBytes) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int nn;
        int total = 0;
        while ((nn = in.read(buf)) > 0) {
            total += nn;
            if (total > maxBytes) throw new IllegalArgumentException("archivo demasiado grande");
            bo.write(buf, 0, nn);
        }
        return bo.toByteArray();
    }
}
