package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (they cannot be had here): the shop server www.shop.example
 * (ai/ir.php: app-start item, news list, sale texts; the global menu manifest and its zip) and the
 * content server downloads.example (instrument files). HTTPS on 127.0.0.1:443; the JVM reaches it
 * through its settings, not through the code: -Djdk.net.hosts.file=stubs/server/hosts names the
 * hosts, and -Djavax.net.ssl.trustStore points at the key store that the build makes with keytool
 * (it holds this server's key pair, whose certificate lists the host names).
 *
 * It answers from its data folder (stubs/server/data, or the "data" field):
 * - ir.php: the query is signed (A = md5 of the query and the salt, B = the query in Base64); a
 *   bad signature gets "ERROR", else request R (and TYPE) gets the file ir/R[_TYPE].json. For
 *   R=GIAPPMSG it leaves out the messages whose id DM lists (the ids the app has marked seen,
 *   joined by "_"): the news without them, and for a seen app-start item null, which the app
 *   takes as no item.
 * - globalmenu/index.php, R=IAPMENU: {"appmd5": md5 of the app's menu zip, "appurl": its URL}, the
 *   zip being files/www.shop.example/remote_apps_interactions/common/globalmenu/menus/A.zip for
 *   app id A; "-" when it holds none.
 * - anything else: the file files/host/path (repeated slashes count as one), or 404.
 * It runs from start() (idempotent; the tests that need it and the launcher call it) to stop().
 */
public final class ShopServer {
    private static final String SALT = "SIGNING_SALT_PLACEHOLDER";
    private static final String MENUS = "/remote_apps_interactions/common/globalmenu/menus/";

    public static File data = new File(System.getProperty("stubs.server.data", "stubs/server/data"));
    /** "host path[?signed query]" of every request answered (after its reply), in order. */
    public static final List<String> served = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    /** Starts the server unless it runs; waits for the port while another build's server holds it. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        // Robolectric puts Conscrypt first among the providers; the JDK's own TLS fails when it first
        // sets up after that (its EC groups meet Conscrypt's EC parameters). So the server speaks TLS
        // through Conscrypt where that is in place, else through the JDK's, set up at once.
        SSLContext tls = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        tls.createSSLEngine();
        for (int wait = 0; server == null; wait++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                // another build's server may hold the port for a while; anything else fails at once
                if (wait == 600 || !String.valueOf(e.getMessage()).contains("in use")) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ShopServer::answer);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            String entry = host + " " + path;
            if (path.endsWith(".php")) {
                String signed = query.containsKey("B")
                        ? new String(Base64.getDecoder().decode(query.get("B").replace(' ', '+')), StandardCharsets.UTF_8) : "";
                if (!md5((signed + SALT).getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(query.get("A"))) {
                    send(exchange, 403, "text/plain", "ERROR".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> request = params(signed);
                entry += "?" + signed;
                if ("IAPMENU".equals(request.get("R"))) {
                    File zip = new File(data, "files/" + host + MENUS + request.get("A") + ".zip");
                    String manifest = !zip.isFile() ? "{\"appmd5\":\"-\",\"appurl\":\"\"}"
                            : "{\"appmd5\":\"" + md5(Files.readAllBytes(zip.toPath())) + "\",\"appurl\":\"https://"
                            + host + MENUS + zip.getName() + "\"}";
                    send(exchange, 200, "application/json", manifest.getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = request.get("TYPE");
                    File file = new File(data, "ir/" + request.get("R") + (type == null ? "" : "_" + type) + ".json");
                    if ("GIAPPMSG".equals(request.get("R")) && file.isFile()) {
                        send(exchange, 200, "application/json", unseen(file, request.get("DM")).getBytes(StandardCharsets.UTF_8));
                    } else {
                        sendFile(exchange, file);
                    }
                }
            } else if (path.contains("..")) {
                send(exchange, 404, "text/plain", "ERROR".getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(exchange, new File(data, "files/" + host + path));
            }
            served.add(entry);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "ERROR".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The file's messages less those whose id (entryId, or an app-start item's newsId) seen lists. */
    private static String unseen(File file, String seen) throws IOException {
        List<String> ids = Arrays.asList(String.valueOf(seen).split("_"));
        JsonElement messages = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (messages.isJsonArray()) {
            messages.getAsJsonArray().asList().removeIf(entry -> ids.contains(entry.getAsJsonObject().get("entryId").getAsString()));
            return messages.toString();
        }
        return ids.contains(messages.getAsJsonObject().get("newsId").getAsString()) ? "null" : messages.toString();
    }

    /** Query pairs split at the first "=" and percent-decoded ("+" kept, as Base64 needs it). */
    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "ERROR".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".zip") ? "application/zip"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
