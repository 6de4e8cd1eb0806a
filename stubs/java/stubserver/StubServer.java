package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 */
public class StubServer {

    private final HttpServer server;
    private final File dataDir;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    public StubServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free port, serving the data folder stubs/data of the project. */
    public static StubServer start() throws IOException {
        return new StubServer(new File(System.getProperty("stubs.data", "stubs/data")), 0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Points the JVM's plain-HTTP proxy at this server. */
    public StubServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    /** Each request so far as "METHOD host/path?query". */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<String>(hits);
        }
    }

    public void stop() {
        server.stop(0);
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
            hits.add(exchange.getRequestMethod() + " " + host + uri.getRawPath() + query);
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
