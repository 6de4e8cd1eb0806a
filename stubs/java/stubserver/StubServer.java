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
import java.util.List;

/**
 * Stand-in for the servers the app names (they can't be reached here): one small HTTP server on
 * 127.0.0.1. The JVM's http.proxyHost and http.proxyPort point at it (useAsProxy), so requests for
 * http://news.example/..., http://update.example/... and the rest arrive here with their host and
 * path. Files are served from the data folder as <data>/<host>/<path>; every request is recorded.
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

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the server by hand: java stubserver.StubServer [port]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = new StubServer(new File(System.getProperty("stubs.data", "stubs/data")), port);
        System.out.println("stub server on 127.0.0.1:" + s.getPort());
    }
}
