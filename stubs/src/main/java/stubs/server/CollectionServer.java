/*
 * Answers from maps filled by putConfig and putKeyConfig instead of real storage, keeps every
 * request in memory for the life of the process, and checks no credentials: any POST under a
 * session path gets 200, this server's one random node id, and a token created the first time that
 * session is seen.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Stands in for the SDK's collection server (the host that EventSender and UrlBuilder address). It
 * runs on this machine's loopback address, on the port given (0 = any free port), serves the
 * configuration and key configuration stored for an app id (404 when none), and accepts the JSON,
 * screenshot and batch uploads, answering each with its node id in the X-Acme-Node-Id header, the
 * version of the app's configuration as the _cls_cfgver cookie ("0" when it has none) and the
 * session's token in the X-Acme-Auth-Token header. It keeps every request it received. URLs (under any base path): /{app}/config, /{app}/keys,
 * /{app}/{session}/json/{hit}, /{app}/{session}/screenshot/{hit}, /{app}/{session}/batch.
 */
public class CollectionServer {
    /** The system property that gives the port when the server is started from the command line. */
    public static final String PORT_PROPERTY = "storyboard.server.port";
    public static final String NODE_ID_HEADER = "X-Acme-Node-Id";
    public static final String AUTH_TOKEN_HEADER = "X-Acme-Auth-Token";

    public final HttpServer server;
    public final String nodeId = "node-" + UUID.randomUUID().toString().substring(0, 8);
    public final Map<String, String> configs = new ConcurrentHashMap<>();
    public final Map<String, String> keyConfigs = new ConcurrentHashMap<>();
    /** How many times each app's configuration was put: its version. */
    public final Map<String, Integer> configVersions = new ConcurrentHashMap<>();
    /** The token given to each session, by session id. */
    public final Map<String, String> sessionTokens = new ConcurrentHashMap<>();
    public final List<Request> received = new ArrayList<>();
    /** When set, every request is answered with this status and no body. */
    public volatile int forcedStatus;
    /** Where each request is reported as it arrives; may be null. */
    public volatile PrintStream log;

    public CollectionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public CollectionServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the SDK as its host. */
    public String url() {
        String host = server.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + getPort();
    }

    public void putConfig(String appId, String json) {
        configs.put(appId, json);
        configVersions.merge(appId, 1, Integer::sum);
    }

    public void putKeyConfig(String appId, String json) {
        keyConfigs.put(appId, json);
    }

    /** A copy of what was received so far, in order. */
    public List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
            byte[] body = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            Request request = new Request(exchange, parts, body);
            synchronized (received) {
                received.add(request);
            }
            PrintStream out = log;
            if (out != null) {
                out.println(request);
            }
            if (forcedStatus != 0) {
                respond(exchange, forcedStatus, null);
                return;
            }
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && "config".equals(request.kind)) {
                respond(exchange, 200, configs.get(request.appId));
            } else if (method.equals("GET") && "keys".equals(request.kind)) {
                respond(exchange, 200, keyConfigs.get(request.appId));
            } else if (method.equals("POST") && request.sessionId != null) {
                exchange.getResponseHeaders().set(NODE_ID_HEADER, nodeId);
                exchange.getResponseHeaders().set("Set-Cookie", "_cls_cfgver=" + configVersions.getOrDefault(request.appId, 0));
                exchange.getResponseHeaders().set(AUTH_TOKEN_HEADER,
                        sessionTokens.computeIfAbsent(request.sessionId, id -> UUID.randomUUID().toString()));
                respond(exchange, 200, "");
            } else {
                respond(exchange, 404, null);
            }
        } finally {
            exchange.close();
        }
    }

    /** A null body answers 404. */
    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null && status == 200) {
            status = 404;
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            stream.transferTo(bytes);
            return bytes.toByteArray();
        }
    }

    /**
     * One request as received; body is un-gzipped. kind is config, keys, json, screenshot or batch
     * (null for any other path), read from the path's end, so a host may have a base path.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public final String appId;
        public final String sessionId;
        public final String kind;
        public final int hit;

        public Request(HttpExchange exchange, String[] parts, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
            int n = parts.length;
            String last = parts[n - 1];
            String kind = null;
            int hit = -1;
            int app = -1;
            if (n >= 2 && (last.equals("config") || last.equals("keys"))) {
                kind = last;
                app = n - 2;
            } else if (n >= 3 && last.equals("batch")) {
                kind = last;
                app = n - 3;
            } else if (n >= 4 && (parts[n - 2].equals("json") || parts[n - 2].equals("screenshot")) && last.matches("\\d+")) {
                kind = parts[n - 2];
                hit = Integer.parseInt(last);
                app = n - 4;
            }
            this.kind = kind;
            this.hit = hit;
            this.appId = app < 0 ? null : parts[app];
            this.sessionId = app < 0 || kind.equals("config") || kind.equals("keys") ? null : parts[app + 1];
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + " cookie=" + header("Cookie")
                    + " bytes=" + body.length;
        }
    }

    /**
     * Starts the server on the port named by the storyboard.server.port property (default: any free
     * port). Arguments: an app id, then optionally the files of its configuration and key
     * configuration. Prints the base URL, then each request as it arrives.
     */
    public static void main(String[] args) throws IOException {
        CollectionServer server = new CollectionServer(Integer.getInteger(PORT_PROPERTY, 0));
        if (args.length > 1) {
            server.putConfig(args[0], new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        if (args.length > 2) {
            server.putKeyConfig(args[0], new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        }
        server.log = System.out;
        server.start();
        System.out.println("Collection server stand-in at " + server.url());
    }
}
