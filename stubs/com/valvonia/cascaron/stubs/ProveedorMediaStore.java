/*
 * Rows live in an in-memory SQLite database created in onCreate, so they vanish together with the
 * provider.
 */
package com.valvonia.cascaron.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in del MediaStore del dispositivo (un servicio del sistema que Robolectric no trae):
 * el proveedor de la autoridad {@code media}, registrado por el host ({@link Arranque}, las
 * pruebas). Filas en SQLite, una tabla para todas las colecciones
 * ({@code content://media/<volumen>/<colección>[/<id>]}); los archivos en el almacenamiento
 * externo, bajo su {@code relative_path}. Hace insert, update, query, delete y openFile.
 */
public class ProveedorMediaStore extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE archivos (_id INTEGER PRIMARY KEY AUTOINCREMENT, coleccion TEXT,"
                + " _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                + " date_added INTEGER, _size INTEGER, _data TEXT)");
        return true;
    }

    private static boolean esFila(Uri uri) {
        return TextUtils.isDigitsOnly(uri.getLastPathSegment());
    }

    private static String coleccion(Uri uri) {
        List<String> s = uri.getPathSegments();
        return TextUtils.join("/", esFila(uri) ? s.subList(0, s.size() - 1) : s);
    }

    /** La condición de la URI (colección y fila) y la del llamador; sus valores, en args. */
    private static String donde(Uri uri, String sel, String[] selArgs, List<String> args) {
        String w = "coleccion = ?";
        args.add(coleccion(uri));
        if (esFila(uri)) {
            w += " AND _id = ?";
            args.add(uri.getLastPathSegment());
        }
        if (!TextUtils.isEmpty(sel)) {
            w += " AND (" + sel + ")";
            if (selArgs != null) args.addAll(Arrays.asList(selArgs));
        }
        return w;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues cv = new ContentValues(values);
        String rel = cv.getAsString("relative_path");
        // Two inserts with the same relative_path and name share one _data path here; MediaStore
        // on a device gives the second file a new name.
        File f = new File(new File(Environment.getExternalStorageDirectory(), rel == null ? "" : rel),
                cv.getAsString("_display_name"));
        cv.put("coleccion", coleccion(uri));
        cv.put("date_added", System.currentTimeMillis() / 1000);
        cv.put("_data", f.getAbsolutePath());
        long id = db.insert("archivos", null, cv);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = new ArrayList<>();
        String w = donde(uri, selection, selectionArgs, args);
        return db.query("archivos", projection, w, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues cv = new ContentValues(values);
        if (esFila(uri)) {
            File f = archivo(uri);
            if (f != null && f.isFile()) cv.put("_size", f.length());
        }
        List<String> args = new ArrayList<>();
        String w = donde(uri, selection, selectionArgs, args);
        return db.update("archivos", cv, w, args.toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = esFila(uri) ? archivo(uri) : null;
        if (f == null) throw new FileNotFoundException(uri.toString());
        if (!"r".equals(mode)) f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    private File archivo(Uri uri) {
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            return c.moveToFirst() ? new File(c.getString(0)) : null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File f = esFila(uri) ? archivo(uri) : null;
        if (f != null) f.delete();
        List<String> args = new ArrayList<>();
        return db.delete("archivos", donde(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }
}
