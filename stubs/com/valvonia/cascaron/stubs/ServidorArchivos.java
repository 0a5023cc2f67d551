/*
 * Only plain single ranges of the form "bytes=a-b" are honored. No Content-Type header is ever
 * sent.
 */
package com.valvonia.cascaron.stubs;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in del servidor de módulos (modulos.example) y del que aloja los modelos
 * (huggingface.co), que aquí no se alcanzan: sirve los archivos de una carpeta, 404 si faltan,
 * y responde a un Range con 206 y Content-Range. En HTTPS escucha en 127.0.0.1:443; la JVM de
 * las pruebas resuelve esos nombres a 127.0.0.1 ({@code stubs/hosts}) y confía en el certificado
 * que keytool hace en la construcción (pom.xml). También en HTTP sobre loopback, en un puerto libre.
 */
public final class ServidorArchivos {

    private static final Pattern RANGO = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private ServidorArchivos() {}

    public static HttpsServer https(File carpeta) throws Exception {
        char[] clave = System.getProperty("lv.servidor.clave").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("lv.servidor.keystore"))) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return servir(s, carpeta);
    }

    public static HttpServer http(File carpeta) throws IOException {
        return servir(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), carpeta);
    }

    private static <S extends HttpServer> S servir(S s, File carpeta) {
        s.createContext("/", ex -> {
            try (ex) {
                File f = new File(carpeta, ex.getRequestURI().getPath());
                if (!f.isFile() || !f.getCanonicalPath().startsWith(carpeta.getCanonicalPath() + File.separator)) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] datos = Files.readAllBytes(f.toPath());
                int desde = 0;
                int hasta = datos.length - 1;
                int codigo = 200;
                String rango = ex.getRequestHeaders().getFirst("Range");
                // A suffix range such as "bytes=-500", or several ranges, does not match the
                // pattern and gets the whole file with 200, unlike an HTTP server that supports
                // ranges.
                Matcher m = RANGO.matcher(rango == null ? "" : rango);
                if (m.matches()) {
                    desde = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) hasta = Math.min(hasta, Integer.parseInt(m.group(2)));
                    if (desde > hasta) {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + datos.length);
                        ex.sendResponseHeaders(416, -1);
                        return;
                    }
                    ex.getResponseHeaders().set("Content-Range", "bytes " + desde + "-" + hasta + "/" + datos.length);
                    codigo = 206;
                }
                int largo = hasta - desde + 1;
                ex.sendResponseHeaders(codigo, largo == 0 ? -1 : largo);
                ex.getResponseBody().write(datos, desde, largo);
            }
        });
        s.start();
        return s;
    }
}
