package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app names (they can't be reached here): one small HTTP server on
 * 127.0.0.1. The JVM's http.proxyHost and http.proxyPort point at it (useAsProxy), so requests for
 * http://news.example/..., http://update.example/... and the rest arrive here with their host and
 * path. The ad API (api.adserver.example) and the news API (news.example) answer from ads.json and
 * news.json in the data folder, the tracking host track.example answers every request with an empty
 * 200, and other files are served from the data folder as <data>/<host>/<path>; every request is
 * recorded.
 * HTTPS requests reach it the same way through https.proxyHost and https.proxyPort: a CONNECT
 * tunnel leads to a TLS server with the same answers, whose certificate (stub.p12 in the data
 * folder, password "stubpass", names api.adserver.example and update.example) the JVM's HTTPS
 * connections are made to trust.
 */
public class StubServer {

    private static final String KEYS = "stubpass";

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    private final SSLContext ssl;
    private final File dataDir;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    public StubServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        try (InputStream in = new FileInputStream(new File(System.getProperty("stubs.data", "stubs/data"), "stub.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEYS.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYS.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            throw new IOException(e);
        }
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tlsServer.createContext("/", this::handle);
        tlsServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(this::acceptTunnels);
    }

    /** Starts on a free port, serving the data folder stubs/data of the project. */
    public static StubServer start() throws IOException {
        return new StubServer(new File(System.getProperty("stubs.data", "stubs/data")), 0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's HTTP and HTTPS proxies at this server and has HTTPS trust its certificate. */
    public StubServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        return this;
    }

    /** Each request so far as "METHOD host/path?query", or "METHOD https://host/path?query". */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<String>(hits);
        }
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers a CONNECT request and joins the tunnel to the TLS server until either side closes. */
    private void connect(Socket client) {
        try (Socket c = client; Socket tls = new Socket("127.0.0.1", tlsServer.getAddress().getPort())) {
            StringBuilder head = new StringBuilder();
            for (int b; !head.toString().endsWith("\r\n\r\n") && (b = c.getInputStream().read()) != -1; ) {
                head.append((char) b);
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
            daemon(() -> pipe(tls, c));
            pipe(c, tls);
        } catch (IOException e) {
            // the client or the TLS server went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the tunnel is closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = uri.getHost();
            }
            host = host.replaceFirst(":\\d+$", "");
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            String scheme = exchange instanceof HttpsExchange ? "https://" : "";
            hits.add(exchange.getRequestMethod() + " " + scheme + host + uri.getRawPath() + query);
            if (host.equals("api.adserver.example") && uri.getPath().equals("/api/qidianAd/")) {
                ads(exchange);
                return;
            }
            if (host.equals("news.example") && uri.getPath().equals("/api/getNews/")) {
                send(exchange, 200, news(uri.getQuery()).toString().getBytes("UTF-8"));
                return;
            }
            if (host.equals("track.example")) {
                send(exchange, 200, new byte[0]);
                return;
            }
            File file = new File(new File(dataDir, host), uri.getPath());
            if (file.isFile() && file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "not found".getBytes("UTF-8"));
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The ad API: the posted JSON's posId names a list in ads.json, and count ads are taken from it
     * in turn, each with its pk. A body without posId gets HTTP 400; an unknown posId code 400.
     */
    private void ads(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            JSONArray list = data("ads.json").optJSONArray(request.getString("posId"));
            JSONArray ads = new JSONArray();
            if (list == null) {
                answer.put("code", 400).put("msg", "unknown posId " + request.getString("posId"));
            } else {
                for (int i = 0; list.length() > 0 && i < request.optInt("count"); i++) {
                    Object ad = list.get(i % list.length());
                    ads.put(ad instanceof JSONObject ? new JSONObject(ad.toString()).put("pk", i + 1) : ad);
                }
                answer.put("code", 200).put("msg", "ok");
            }
            answer.put("data", ads);
        } catch (JSONException e) {
            send(exchange, 400, "bad request".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, answer.toString().getBytes("UTF-8"));
    }

    /**
     * The news API: news.json holds each type's pages. No rowkey asks for the first page, and
     * page n's rowkey "k" + n leads to the next; any other rowkey, or an unknown type, gets succ false.
     */
    private JSONObject news(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        try {
            JSONArray pages = data("news.json").optJSONArray(String.valueOf(params.get("type")));
            String rowKey = params.get("rowkey");
            int page = rowKey == null ? 0 : rowKey.matches("k\\d{1,4}") ? Integer.parseInt(rowKey.substring(1)) : -1;
            if (pages == null || page < 0 || page >= pages.length()) {
                return new JSONObject().put("succ", false);
            }
            JSONArray items = pages.getJSONArray(page);
            for (int i = 0; i < items.length(); i++) {
                items.getJSONObject(i).put("category", params.get("type"));
            }
            return new JSONObject().put("succ", true).put("rowkey", "k" + (page + 1)).put("data", items);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject data(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

}
