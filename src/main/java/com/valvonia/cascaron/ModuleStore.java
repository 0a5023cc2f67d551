/*
 * Keeps offline web modules on disk: each module is a folder of files unpacked from a zip, plus at
 * most one JSON data file per module in a separate data folder. An install either takes zip bytes
 * directly or downloads them through URL checks, unpacks them into a hidden staging folder, and
 * writes module.json there. Only then does it swap the staging folder in for the installed one.
 * Most public entry points run the incoming id through slug and validId before building any path.
 * The listing, backup and entry-file lookups read module.json back through readMeta.
 */
package com.valvonia.cascaron;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Biblioteca de módulos offline: instalación desde .zip (bytes en memoria o
 * descarga remota) y almacenamiento de datos JSON por módulo.
 *
 * Reglas de seguridad:
 * - Entradas zip: sin rutas absolutas, sin «..», sin rutas canónicas fuera del dest.
 * - Descargas remotas: SOLO https en modulos.example (+ rutas /downloads/* y
 *   /catalogo.json) y http loopback 127.0.0.1/localhost (pruebas). Sin redirects.
 * - Datos: JSON válido (objeto o array), ≤ 2 MiB, escritura atómica.
 */
public final class ModuleStore {

  private static final String TAG = "LvModuleStore";
  /** Tope de un zip: 30 MiB. */
  private static final int MAX_BODY = 30 * 1024 * 1024;
  private static final int MAX_DATA = 2 * 1024 * 1024;
  /**
   * One or more runs of a-z0-9 joined by single hyphens: "a-b" matches, while "a--b", "-a", "a-"
   * and the empty string do not.
   */
  private static final Pattern ID_OK = Pattern.compile("^[a-z0-9]+(-[a-z0-9]+)*$");

  private final Context app;
  private final File modulesDir;
  private final File dataDir;
  /**
   * Holds only the temporary zip copies made by installZipBytes.
   */
  private final File cacheDir;

  /**
   * The context must be non-null here, unlike the injectable constructor. Modules and data go
   * under the app files dir and the cache under the app cache dir.
   */
  public ModuleStore(Context ctx) {
    this(
        ctx.getApplicationContext(),
        new File(ctx.getApplicationContext().getFilesDir(), "modules"),
        new File(ctx.getApplicationContext().getFilesDir(), "data"),
        ctx.getApplicationContext().getCacheDir());
  }

  /** Constructor con dirs inyectables. */
  public ModuleStore(Context ctx, File modulesDir, File dataDir, File cacheDir) {
    // A null context is accepted; app then stays null, and only loadEmbeddedCatalog fails because
    // of it.
    this.app = ctx != null ? ctx.getApplicationContext() : null;
    this.modulesDir = modulesDir;
    this.dataDir = dataDir;
    // With no cache dir given, the cache sits beside modulesDir, e.g. /x/modules gives /x/cache.
    this.cacheDir = cacheDir != null ? cacheDir : new File(modulesDir.getParentFile(), "cache");
    // mkdirs results are ignored, so directories that already exist are fine.
    modulesDir.mkdirs();
    dataDir.mkdirs();
    this.cacheDir.mkdirs();
  }

  public File getModulesDir() {
    return modulesDir;
  }

  public File getDataDir() {
    return dataDir;
  }

  /** id para carpeta: a-z0-9 con guiones. */
  public static String slug(String name) {
    // A null name becomes empty and ends up with the timestamp fallback below.
    String s = (name == null ? "" : name).toLowerCase(Locale.ROOT);
    // The steps run in order, so the extension goes before "-offline": "Mi Módulo-offline.html"
    // gives "mi módulo-offline", then "mi módulo", then "mi-m-dulo", because the accented letter
    // and the space each become a hyphen.
    s = s.replaceAll("\\.(html?|htm|zip)$", "");
    s = s.replaceAll("-offline$", "");
    s = s.replaceAll("[^a-z0-9]+", "-");
    s = s.replaceAll("^-+|-+$", "");
    // The cut happens after the edge hyphens are trimmed, so a 48-character result can end on a
    // hyphen.
    if (s.length() > 48) {
      s = s.substring(0, 48);
    }
    if (s.isEmpty()) {
      // Used when the name has no a-z0-9 at all; each millisecond gives a different id.
      s = "mod-" + System.currentTimeMillis();
    }
    return s;
  }

  public boolean validId(String id) {
    return id != null && ID_OK.matcher(id).matches();
  }

  // ---------- Listado de módulos ----------

  /** Qué: todos los módulos instalados con su module.json. */
  public JSONArray listModules() {
    JSONArray out = new JSONArray();
    // listFiles returns null when the folder is missing or unreadable, and that yields an empty
    // list.
    File[] kids = modulesDir.listFiles();
    if (kids == null) {
      return out;
    }
    List<File> dirs = new ArrayList<>();
    for (File k : kids) {
      // Dot-prefixed folders are skipped, which hides the ".<id>.tmp" staging folders of installs
      // in progress.
      if (k.isDirectory() && !k.getName().startsWith(".")) {
        dirs.add(k);
      }
    }
    // The list is sorted by folder name, so its order does not depend on the file system.
    dirs.sort((a, b) -> a.getName().compareTo(b.getName()));
    for (File d : dirs) {
      try {
        out.put(readMeta(d));
      } catch (Exception e) {
        Log.w(TAG, "meta " + d.getName(), e);
      }
    }
    return out;
  }

  /**
   * Starts from defaults, then copies only the whitelisted keys from module.json; other keys in
   * that file are ignored.
   */
  private JSONObject readMeta(File dir) throws Exception {
    String id = dir.getName();
    JSONObject m = new JSONObject();
    m.put("id", id);
    m.put("nombre", id);
    m.put("entrada", "index.html");
    m.put("bytes", JSONObject.NULL);
    m.put("version", JSONObject.NULL);
    File mj = new File(dir, "module.json");
    if (mj.isFile()) {
      String raw = readText(mj);
      JSONObject meta = new JSONObject(raw);
      for (String k : new String[] {"id", "nombre", "version", "publico", "entrada", "red", "permisos", "sha256", "bytes"}) {
        if (meta.has(k)) {
          m.put(k, meta.get(k));
        }
      }
    }
    // The id is written again after the overlay, so the folder name always wins over an id inside
    // module.json.
    m.put("id", id);
    return m;
  }

  // ---------- Instalación de zip ----------

  /**
   * Instala un zip (bytes en memoria, p.ej. desde un Uri). Reemplaza una
   * carpeta existente con el mismo id. Qué: zip → módulos/<id>/.
   */
  public JSONObject installZipBytes(byte[] body, String idBase, String nombre) throws Exception {
    if (body == null || body.length == 0) {
      throw new IllegalArgumentException("zip vacío");
    }
    if (body.length > MAX_BODY) {
      throw new IllegalArgumentException("tamaño");
    }
    // A null or empty idBase gives "modulo", so such installs replace one another.
    String id = idBase != null && !idBase.isEmpty() ? slug(idBase) : "modulo";
    if (!validId(id)) {
      // Slugging again strips a hyphen left at the end by the 48-character cut, e.g. "...-x-"
      // becomes "...-x".
      id = slug(id);
    }
    // Se extrae en una carpeta oculta (listModules salta los nombres con punto) y solo un zip
    // válido sustituye al módulo instalado.
    File instalado = new File(modulesDir, id);
    File dest = new File(modulesDir, "." + id + ".tmp");
    if (dest.exists()) {
      deleteRecursive(dest);
    }
    dest.mkdirs();
    // The bytes are copied to a temp file because unzipSafe reads from a file.
    File tmp = File.createTempFile("lvpack-", ".zip", cacheDir);
    try {
      try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp))) {
        os.write(body);
        os.flush();
      }
      unzipSafe(tmp, dest);
      flattenZip(dest);
      String entrada = detectEntrada(dest);
      // The hash covers the zip bytes as received, not the extracted files.
      String sha = sha256Hex(body);
      JSONObject old = null;
      // This is a module.json shipped inside the zip, if there is one.
      File prevMj = new File(dest, "module.json");
      if (prevMj.isFile()) {
        try {
          old = new JSONObject(readText(prevMj));
        } catch (Exception ignore) {
        }
      }
      JSONObject m = new JSONObject();
      m.put("id", id);
      m.put("nombre", nombre != null && !nombre.isEmpty() ? nombre : id);
      m.put("version", todayVersion());
      m.put("publico", "varios");
      m.put("entrada", entrada);
      m.put("red", false);
      m.put("permisos", new JSONArray());
      m.put("sha256", sha);
      m.put("bytes", body.length);
      // Keys from the zip's own module.json override the defaults, but sha256 and bytes always
      // describe the actual download.
      if (old != null) {
        for (String k : new String[] {"id", "nombre", "version", "publico", "red", "entrada", "permisos"}) {
          if (old.has(k)) {
            m.put(k, old.get(k));
          }
        }
      }
      m.put("id", id);
      // An explicit nombre argument wins over the name in the zip.
      if (nombre != null && !nombre.isEmpty()) {
        m.put("nombre", nombre);
      }
      atomicWrite(new File(dest, "module.json"), m.toString(2).getBytes(StandardCharsets.UTF_8));
      // The old folder is removed only after the new one is fully staged and its module.json is
      // written.
      if (instalado.exists()) {
        deleteRecursive(instalado);
      }
      if (!dest.renameTo(instalado)) {
        throw new IOException("rename");
      }
      return m;
    } finally {
      tmp.delete();
      deleteRecursive(dest);
    }
  }

  /** Desinstala un módulo. deleteData borra también el json de datos. Qué: borra carpeta. */
  public boolean uninstall(String id, boolean deleteData) {
    // The id is slugged, so "Mi Modulo" maps to the folder "mi-modulo".
    String s = slug(id);
    if (!validId(s)) {
      return false;
    }
    File dir = new File(modulesDir, s);
    // A module folder that is already missing counts as success. Deleting the data file does not
    // affect the result.
    boolean ok = !dir.isDirectory() || deleteRecursive(dir);
    if (deleteData) {
      File df = dataFile(s);
      if (df.isFile()) {
        df.delete();
      }
    }
    return ok;
  }

  // ---------- Datos por módulo ----------

  public boolean hasData(String id) {
    String s = slug(id);
    return validId(s) && dataFile(s).isFile();
  }

  public String readData(String id) throws Exception {
    String s = slug(id);
    if (!validId(s)) {
      throw new IllegalArgumentException("id");
    }
    File f = dataFile(s);
    if (!f.isFile()) {
      return null;
    }
    // Returns the stored text as is, without parsing it; a missing file gives null rather than an
    // exception.
    return readText(f);
  }

  public void writeData(String id, String jsonRaw) throws Exception {
    String s = slug(id);
    if (!validId(s)) {
      throw new IllegalArgumentException("id");
    }
    // A null input becomes empty and is then rejected as not JSON.
    String raw = jsonRaw == null ? "" : jsonRaw.trim();
    if (!(raw.startsWith("{") || raw.startsWith("["))) {
      throw new IllegalArgumentException("json");
    }
    // Parsing only validates the input, and a JSONException propagates. What gets stored is the
    // trimmed original text, not a re-serialized copy.
    if (raw.startsWith("{")) {
      new JSONObject(raw);
    } else {
      new JSONArray(raw);
    }
    byte[] bytes = raw.getBytes(StandardCharsets.UTF_8);
    // The limit is counted in UTF-8 bytes, 2 MiB = 2097152.
    if (bytes.length > MAX_DATA) {
      throw new IllegalArgumentException("datos demasiado grandes");
    }
    atomicWrite(dataFile(s), bytes);
  }

  /** Qué: backup entero (módulos + datos). */
  public JSONObject exportBackup() throws Exception {
    JSONObject out = new JSONObject();
    out.put("formato", "valvonia-backup");
    out.put("version", 1);
    // fecha uses the same yyyyMMdd form as module versions.
    out.put("fecha", todayVersion());
    JSONArray mods = listModules();
    out.put("modulos", mods);
    JSONObject datos = new JSONObject();
    File[] kids = dataDir.listFiles();
    if (kids != null) {
      for (File f : kids) {
        String n = f.getName();
        if (!n.endsWith(".json") || n.startsWith(".")) {
          continue;
        }
        // This strips the five-character ".json", e.g. "notas.json" gives "notas".
        String id = n.substring(0, n.length() - 5);
        if (!validId(id)) {
          continue;
        }
        try {
          String raw = readText(f);
          // Text starting with "[" is read as an array and anything else as an object. A parse
          // failure is logged and that id is left out of datos.
          Object data = raw.trim().startsWith("[") ? new JSONArray(raw) : new JSONObject(raw);
          datos.put(id, data);
        } catch (Exception e) {
          Log.w(TAG, "backup data " + id, e);
        }
      }
    }
    out.put("datos", datos);
    return out;
  }

  // ---------- Catálogo ----------

  public JSONObject loadEmbeddedCatalog() throws Exception {
    if (app == null) {
      throw new IllegalStateException("sin Context (assets)");
    }
    try (InputStream is = app.getAssets().open("catalogo.json")) {
      return new JSONObject(readStream(is));
    }
  }

  /** Qué: trae el catálogo remoto. */
  public JSONObject fetchCatalogRemote() throws Exception {
    // Goes through downloadUrl, so the same host and path checks, the no-redirect rule and the
    // size cap all apply.
    byte[] body = downloadUrl("https://modulos.example/catalogo.json");
    return new JSONObject(new String(body, StandardCharsets.UTF_8));
  }

  /** Qué: baja el zip de una URL permitida e instala. */
  public JSONObject downloadAndInstall(String url, String id) throws Exception {
    // Rejects the URL before any network use; downloadUrl checks it again.
    if (!urlPermitida(url)) {
      throw new IllegalArgumentException("origen no permitido");
    }
    byte[] body = downloadUrl(url);
    String nombreMostrar = null;
    // This lookup only finds a display name. Any failure, such as a null Context, leaves
    // nombreMostrar null, and the install then names the module from the zip or the id.
    try {
      JSONObject cat = loadEmbeddedCatalog();
      JSONArray mods = cat.optJSONArray("modulos");
      if (mods != null) {
        for (int i = 0; i < mods.length(); i++) {
          JSONObject mo = mods.getJSONObject(i);
          if (id != null && id.equals(mo.optString("id"))) {
            nombreMostrar = mo.optString("nombre", id);
            break;
          }
        }
      }
    } catch (Exception ignore) {
    }
    JSONObject m = installZipBytes(body, id, nombreMostrar);
    // Runs after the install and matches by the slugged id. It takes the catalog entrada only if
    // that file exists in the installed folder, and catalog nombre and publico overwrite the
    // stored values before module.json is rewritten. A failure here keeps the installed metadata.
    try {
      JSONObject cat = loadEmbeddedCatalog();
      JSONArray mods = cat.optJSONArray("modulos");
      if (mods != null) {
        for (int i = 0; i < mods.length(); i++) {
          JSONObject mo = mods.getJSONObject(i);
          if (m.optString("id").equals(mo.optString("id"))) {
            String entrada = mo.optString("entrada", "");
            if (!entrada.isEmpty() && new File(new File(modulesDir, m.getString("id")), entrada).isFile()) {
              m.put("entrada", entrada);
            }
            if (mo.has("nombre")) {
              m.put("nombre", mo.get("nombre"));
            }
            if (mo.has("publico")) {
              m.put("publico", mo.get("publico"));
            }
            atomicWrite(
                new File(new File(modulesDir, m.getString("id")), "module.json"),
                m.toString(2).getBytes(StandardCharsets.UTF_8));
            break;
          }
        }
      }
    } catch (Exception ignore) {
    }
    return m;
  }

  public boolean isInstalled(String id) {
    String s = slug(id);
    return validId(s) && new File(modulesDir, s).isDirectory();
  }

  // ---------- Resolución para WebView ----------

  /** Qué: archivo de entrada dentro de módulos/<id>/. */
  public File resolveEntryFile(String id) {
    String s = slug(id);
    if (!validId(s)) {
      return null;
    }
    File dir = new File(modulesDir, s);
    if (!dir.isDirectory()) {
      return null;
    }
    try {
      JSONObject m = readMeta(dir);
      // Falls back to index.html when module.json has no entrada.
      String entrada = m.optString("entrada", "index.html");
      File f = new File(dir, entrada);
      if (f.isFile()) {
        return f;
      }
      // Same preference order as detectEntrada.
      for (String e : new String[] {"estanteria.html", "escritorio.html", "escritorio-b.html", "index.html", "ABRE-AQUI.html"}) {
        File c = new File(dir, e);
        if (c.isFile()) {
          return c;
        }
      }
      return findFirstHtml(dir);
    } catch (Exception e) {
      Log.w(TAG, "resolveEntryFile " + s, e);
      return findFirstHtml(dir);
    }
  }

  /** Ruta relativa bajo módulos/ para URL https://appassets.androidplatform.net/modules/<id>/... */
  public String moduleEntryUrl(String id) throws Exception {
    String s = slug(id);
    if (!validId(s)) {
      throw new IllegalArgumentException("id");
    }
    File f = resolveEntryFile(s);
    if (f == null) {
      throw new IllegalArgumentException("no instalado");
    }
    // E.g. modulesDir /f/modules and file /f/modules/abc/index.html give "abc/index.html".
    String rel = modulesDir.toURI().relativize(f.toURI()).getPath();
    if (rel == null || rel.isEmpty()) {
      throw new IllegalArgumentException("no instalado");
    }
    return "https://appassets.androidplatform.net/modules/" + rel.replace("\\", "/");
  }

  // ---------- internos ----------

  private File dataFile(String id) {
    // Data files sit flat in dataDir as <id>.json; callers validate the id first.
    return new File(dataDir, id + ".json");
  }

  private static String todayVersion() {
    // Gives an eight-digit yyyyMMdd string in the default time zone, so installs made on the same
    // day share a version.
    return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
  }

  /** http loopback solo 127.0.0.1/localhost; https solo modulos.example + rutas permitidas. */
  static boolean urlPermitida(String url) {
    // A malformed URL throws inside the try and gives false, and any protocol other than https or
    // http also gives false. The port is not checked. For https only /catalogo.json or paths under
    // /downloads/ pass: /downloads/a.zip passes, /otros/a.zip fails.
    try {
      URL u = new URL(url);
      String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
      String path = u.getPath() == null ? "/" : u.getPath();
      String proto = u.getProtocol();
      if ("https".equals(proto)) {
        if (!"modulos.example".equals(host)) {
          return false;
        }
        if (path.startsWith("/downloads/") || "/catalogo.json".equals(path)) {
          return true;
        }
        return false;
      }
      if ("http".equals(proto)) {
        if (!("127.0.0.1".equals(host) || "localhost".equals(host))) {
          return false;
        }
        // Loopback http also accepts any path ending in .zip or .html.
        if (path.startsWith("/downloads/") || path.endsWith(".zip") || path.endsWith(".html")) {
          return true;
        }
        return false;
      }
    } catch (Exception ignore) {
    }
    return false;
  }

  byte[] downloadUrl(String url) throws Exception {
    if (!urlPermitida(url)) {
      throw new IllegalArgumentException("origen no permitido");
    }
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a 3xx reaches the code check below and is rejected.
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(30000);
    c.setReadTimeout(90000);
    c.setRequestProperty("User-Agent", "ValvoNia-cascaron/1.0.0");
    int code = c.getResponseCode();
    if (code >= 300 && code < 400) {
      throw new IllegalArgumentException("redirect no permitido");
    }
    if (code != HttpURLConnection.HTTP_OK) {
      throw new IOException("HTTP " + code);
    }
    // The connection's final URL is checked again after the response.
    if (!urlPermitida(c.getURL().toString())) {
      throw new IllegalArgumentException("origen no permitido");
    }
    // When Content-Length is absent, -1 passes here, and the capped read below enforces the limit.
    if (c.getContentLengthLong() > MAX_BODY) {
      throw new IllegalArgumentException("tamaño");
    }
    try (InputStream is = new BufferedInputStream(c.getInputStream())) {
      // Reading one byte past the limit is enough to tell an oversized body from one of exactly
      // MAX_BODY.
      byte[] body = readStreamLimited(is, MAX_BODY + 1);
      if (body.length > MAX_BODY) {
        throw new IllegalArgumentException("tamaño");
      }
      return body;
    } finally {
      c.disconnect();
    }
  }

  private static void unzipSafe(File zipFile, File destDir) throws IOException {
    try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
      ZipEntry e;
      byte[] buf = new byte[8192];
      while ((e = zis.getNextEntry()) != null) {
        // Backslashes are turned into slashes first, so the checks see Windows-style names too.
        String name = e.getName().replace("\\", "/");
        // ".." anywhere is rejected, even in a name like "a..b.txt".
        if (name.startsWith("/") || name.contains("..")) {
          throw new IOException("zip con rutas peligrosas");
        }
        File out = new File(destDir, name);
        // Canonical paths resolve symlinks and "." segments. The separator suffix keeps "/x/dest2"
        // from passing as inside "/x/dest".
        String canon = destDir.getCanonicalPath();
        String outPath = out.getCanonicalPath();
        if (!outPath.startsWith(canon + File.separator) && !outPath.equals(canon)) {
          throw new IOException("zip con rutas peligrosas");
        }
        if (e.isDirectory()) {
          out.mkdirs();
        } else {
          File parent = out.getParentFile();
          if (parent != null) {
            parent.mkdirs();
          }
          try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            int n;
            while ((n = zis.read(buf)) > 0) {
              os.write(buf, 0, n);
            }
          }
        }
        zis.closeEntry();
      }
    }
  }

  /** Si el zip trae una sola carpeta, sube su contenido a la raíz del módulo. */
  private static void flattenZip(File dir) {
    // module.json and dot-names are not counted, so a zip whose only visible entry is "app/"
    // counts as one folder.
    File[] kids = dir.listFiles((d, n) -> !"module.json".equals(n) && !n.startsWith("."));
    if (kids == null || kids.length != 1 || !kids[0].isDirectory()) {
      return;
    }
    File sub = kids[0];
    File[] inner = sub.listFiles();
    if (inner == null) {
      return;
    }
    for (File f : inner) {
      File target = new File(dir, f.getName());
      // Existing names are never overwritten. sub.delete succeeds only once the folder is empty.
      if (!target.exists()) {
        f.renameTo(target);
      }
    }
    sub.delete();
  }

  private static String detectEntrada(File dir) throws IOException {
    for (String e : new String[] {"estanteria.html", "escritorio.html", "escritorio-b.html", "index.html", "ABRE-AQUI.html"}) {
      if (new File(dir, e).isFile()) {
        return e;
      }
    }
    File any = findFirstHtml(dir);
    if (any == null) {
      throw new IOException("el zip no trae HTML");
    }
    // Returns a path relative to the module root, e.g. "docs/a.html".
    return dir.toURI().relativize(any.toURI()).getPath().replace("\\", "/");
  }

  /**
   * Searches depth-first, checking the files of a folder before its subfolders. listFiles order is
   * not specified, and only names ending in ".html" (any case) match, not ".htm".
   */
  private static File findFirstHtml(File dir) {
    File[] kids = dir.listFiles();
    if (kids == null) {
      return null;
    }
    for (File f : kids) {
      if (f.isFile() && f.getName().toLowerCase(Locale.ROOT).endsWith(".html")) {
        return f;
      }
    }
    for (File f : kids) {
      if (f.isDirectory()) {
        File found = findFirstHtml(f);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void atomicWrite(File target, byte[] bytes) throws IOException {
    File parent = target.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    // The temp file sits in the target's folder so that the rename stays on one file system.
    File tmp = File.createTempFile(".lv-", ".tmp", parent != null ? parent : target.getAbsoluteFile().getParentFile());
    try {
      try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp))) {
        os.write(bytes);
        os.flush();
      }
      // When the rename fails, the bytes are written straight to the target and the temp file is
      // then removed.
      if (!tmp.renameTo(target)) {
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(target))) {
          os.write(bytes);
        }
        tmp.delete();
      }
    } catch (IOException e) {
      // On a write error the temp file is removed and the exception is rethrown.
      tmp.delete();
      throw e;
    }
  }

  /**
   * Children are deleted first because File.delete fails on a non-empty folder. The result reports
   * only the top-level delete.
   */
  private static boolean deleteRecursive(File f) {
    if (f.isDirectory()) {
      File[] kids = f.listFiles();
      if (kids != null) {
        for (File k : kids) {
          deleteRecursive(k);
        }
      }
    }
    return f.delete();
  }

  private static String readText(File f) throws IOException {
    try (InputStream is = new FileInputStream(f)) {
      return readStream(is);
    }
  }

  private static String readStream(InputStream is) throws IOException {
    byte[] b = readStreamLimited(is, 1073741823);
    return new String(b, StandardCharsets.UTF_8);
  }

  private static byte[] readStreamLimited(InputStream is, int max) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int total = 0;
    int n;
    while ((n = is.read(buf)) > 0) {
      total += n;
      // The chunk that crosses max is still kept before the loop stops, so the result can exceed
      // max by less than one buffer; callers compare the length.
      if (total > max) {
        out.write(buf, 0, n);
        break;
      }
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static String sha256Hex(byte[] data) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] d = md.digest(data);
    StringBuilder sb = new StringBuilder();
    for (byte x : d) {
      // The 32 digest bytes become 64 lowercase hex characters.
      sb.append(String.format(Locale.US, "%02x", x));
    }
    return sb.toString();
  }
}
