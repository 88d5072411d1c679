/*
 * Stand-in for Algolia's search servers (a hosted service that can't be reached here): an HTTPS
 * server on this machine that answers the search requests the served Algolia client sends for
 * Index.searchAsync, POST /1/indexes/{index}/query with {"params": "query=..."} (or
 * GET /1/indexes/{index}?query=...). It holds records per index, which the backend writes: a test
 * or run puts them in place with putRecord. A query's hits are the records whose text attributes
 * hold all of its words, case-insensitive; an empty query matches every record. Each hit is the
 * record with its objectID, in the client's response shape (hits, nbHits, page, nbPages,
 * hitsPerPage, query, params). Its certificate is made by the JDK's keytool when it starts, for
 * the host it serves, and this process's HTTPS connections then trust it beside the usual
 * authorities.
 */
package com.algolia.search.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SearchServer {

    private static final String PATH = "/1/indexes/";
    /**
     * Robolectric loads this class anew in each of its sandboxes, while the port is the machine's:
     * the running server is kept in the system properties, where every copy of this class finds it.
     */
    private static final String RUNNING = SearchServer.class.getName() + ".running";

    /** index name → objectID → record */
    private static final Map<String, Map<String, JSONObject>> indexes = new HashMap<>();

    private SearchServer() {}

    /**
     * Serves the given "host:port" with no records, starting the server if none is running there.
     */
    public static synchronized void start(String hostAndPort) throws IOException, GeneralSecurityException {
        indexes.clear();
        HttpsServer server = (HttpsServer) System.getProperties().get(RUNNING);
        if (server == null) {
            int colon = hostAndPort.lastIndexOf(':');
            String host = hostAndPort.substring(0, colon);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host),
                    Integer.parseInt(hostAndPort.substring(colon + 1))), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls(host)));
            server.start();
            System.getProperties().put(RUNNING, server);
        } else {
            server.removeContext(PATH);
        }
        server.createContext(PATH, SearchServer::answer);
    }

    /** Stops the server; requests are then refused. */
    public static synchronized void stop() {
        HttpsServer server = (HttpsServer) System.getProperties().remove(RUNNING);
        if (server != null) server.stop(0);
    }

    /** Writes a record to an index, replacing the record with the same objectID. */
    public static synchronized void putRecord(String index, String objectID, Map<String, ?> attributes) {
        try {
            JSONObject record = new JSONObject(attributes).put("objectID", objectID);
            indexes.computeIfAbsent(index, name -> new LinkedHashMap<>()).put(objectID, record);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            // "", "1", "indexes", index[, "query"]
            String[] path = exchange.getRequestURI().getPath().split("/");
            String method = exchange.getRequestMethod();
            if ("POST".equals(method) && path.length == 5 && "query".equals(path[4])) {
                String sent = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                body = search(path[3], new JSONObject(sent).optString("params"));
            } else if ("GET".equals(method) && path.length == 4) {
                body = search(path[3], exchange.getRequestURI().getRawQuery());
            } else {
                status = 404;
                body = error("Not found", status);
            }
        } catch (JSONException e) {
            status = 400;
            body = error("Invalid JSON", status);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message, int status) {
        try {
            return new JSONObject().put("message", message).put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized JSONObject search(String index, String params) throws JSONException {
        String query = "";
        if (params != null) {
            for (String pair : params.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && "query".equals(decode(pair.substring(0, equals)))) {
                    query = decode(pair.substring(equals + 1));
                }
            }
        }
        List<String> words = new ArrayList<>();
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) words.add(word);
        }
        JSONArray hits = new JSONArray();
        for (JSONObject record : indexes.getOrDefault(index, Map.of()).values()) {
            if (holdsAll(record, words)) hits.put(record);
        }
        // All hits come back on one page, whatever page or hitsPerPage the params ask for, unlike
        // Algolia, which returns them a page at a time (20 per page unless asked otherwise).
        return new JSONObject()
                .put("hits", hits)
                .put("nbHits", hits.length())
                .put("page", 0)
                .put("nbPages", 1)
                .put("hitsPerPage", hits.length())
                .put("query", query)
                .put("params", params == null ? "" : params);
    }

    /** Whether every word is part of one of the record's text attributes (objectID aside). */
    private static boolean holdsAll(JSONObject record, List<String> words) {
        for (String word : words) {
            boolean found = false;
            for (Iterator<String> keys = record.keys(); keys.hasNext() && !found; ) {
                String key = keys.next();
                Object value = record.opt(key);
                // A word counts wherever it occurs inside a value, mid-word too ("ob" finds
                // "bob"), and a misspelt word finds nothing. Algolia differs: it matches whole
                // words and word prefixes and tolerates typos.
                found = !"objectID".equals(key) && value instanceof String
                        && ((String) value).toLowerCase(Locale.ROOT).contains(word);
            }
            if (!found) return false;
        }
        return true;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    /**
     * A key and self-signed certificate for the host, made with keytool; this process's HTTPS
     * connections trust the certificate from now on, as well as the authorities they trusted.
     */
    private static SSLContext tls(String host) throws IOException, GeneralSecurityException {
        File file = File.createTempFile("search-server", ".p12");
        file.delete();
        String password = UUID.randomUUID().toString();
        String name = host.matches("[0-9.]+|.*:.*") ? "ip:" + host : "dns:" + host;
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "search", "-keyalg", "EC", "-dname", "CN=" + host,
                "-ext", "san=" + name, "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", password)
                .redirectErrorStream(true).start();
        readAll(keytool.getInputStream());
        try {
            if (keytool.waitFor() != 0) throw new IOException("keytool could not make a certificate");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, password.toCharArray());
        } finally {
            file.delete();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keyManagers.getKeyManagers(), null, null);

        TrustManagerFactory authorities = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        authorities.init((KeyStore) null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        int n = 0;
        for (X509Certificate authority : ((X509TrustManager) authorities.getTrustManagers()[0]).getAcceptedIssuers()) {
            trusted.setCertificateEntry("authority" + n++, authority);
        }
        trusted.setCertificateEntry("search", keys.getCertificate("search"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        return server;
    }
}
