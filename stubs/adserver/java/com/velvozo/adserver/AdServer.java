/*
 * Stand-in for the ad server, its trackers, DMP receivers, pixel host and exception collector,
 * which are an ad service and are not rebuilt: a small HTTP server on 127.0.0.1 for the tests.
 */
package com.velvozo.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers app.json?z=ZONE with the ad in zones/ZONE.json ({"result":"0"} when it has none, the
 * status of "httpStatus" when the file names one), vast.xml?z=ZONE with zones/ZONE.xml or an
 * empty VAST, /assets/NAME with the file in assets/, and every other GET or POST with 200. In the
 * ad data, {base} becomes this server's address. Each request is recorded with the host it was
 * meant for.
 */
public class AdServer {

    /** The host a redirected request was meant for. */
    public static final String ORIGINAL_HOST = "X-Original-Host";
    private static final String PORT_PROPERTY = "velvozo.adserver.port";
    private static final File DATA = new File("stubs/adserver");
    private static final Pattern ZONE = Pattern.compile("(?:^|&)z=([^&]*)");

    /** One request as the server saw it. */
    public static class Request {
        public final String method, host, path, query, body;

        Request(String method, String host, String path, String query, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
        }

        public String url() {
            return host + path + (query.isEmpty() ? "" : "?" + query);
        }

        @Override
        public String toString() {
            return method + " " + url();
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    private AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * Starts a server and sends every http and https URL that java.net.URL opens to it, keeping
     * the original host in a header; no other address is reached.
     */
    public static AdServer start() throws IOException {
        AdServer adServer = new AdServer();
        System.setProperty(PORT_PROPERTY, String.valueOf(adServer.port()));
        redirectUrls();
        return adServer;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests whose host, path and query contain the text. */
    public List<Request> requests(String part) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.url().contains(part)) {
                found.add(request);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String host = exchange.getRequestHeaders().getFirst(ORIGINAL_HOST);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        requests.add(new Request(exchange.getRequestMethod(), host == null ? "127.0.0.1" : host, path, query, body));

        int status = 200;
        byte[] answer = new byte[0];
        if (path.endsWith("/adserver/app.json")) {
            File zone = new File(DATA, "zones/" + zone(query) + ".json");
            String json = zone.isFile() ? data(zone) : "{\"result\":\"0\"}";
            Matcher failure = Pattern.compile("\"httpStatus\"\\s*:\\s*(\\d+)").matcher(json);
            if (failure.find()) {
                status = Integer.parseInt(failure.group(1));
            } else {
                answer = json.getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.endsWith("/adserver/vast.xml")) {
            File zone = new File(DATA, "zones/" + zone(query) + ".xml");
            answer = (zone.isFile() ? data(zone) : "<VAST version=\"3.0\"></VAST>").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/assets/")) {
            File asset = new File(DATA, path.substring(1));
            if (asset.isFile()) {
                answer = Files.readAllBytes(asset.toPath());
            } else {
                status = 404;
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String zone(String query) {
        Matcher zone = ZONE.matcher(query == null ? "" : query);
        return zone.find() ? zone.group(1) : "";
    }

    private String data(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", base());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The factory can be set once in a JVM, and Robolectric may load this class more than once,
     * so the port is read from a system property on every connection.
     */
    private static synchronized void redirectUrls() throws IOException {
        if (System.getProperty(PORT_PROPERTY + ".routed") != null) {
            return;
        }
        // Made before the factory is set, this URL keeps the JDK's own http handler.
        final URL loopback = new URL("http://127.0.0.1/");
        final URLStreamHandler redirect = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                URL target = new URL(loopback, "http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + url.getFile());
                URLConnection connection = target.openConnection();
                connection.setRequestProperty(ORIGINAL_HOST, url.getHost());
                return connection;
            }
        };
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol) ? redirect : null);
        System.setProperty(PORT_PROPERTY + ".routed", "true");
    }
}
