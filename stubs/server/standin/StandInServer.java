/*
 * Unlike the real services, which sit on separate hosts, every service here shares one plain-HTTP
 * port on loopback and is told apart only by path. Two services that use the same path therefore
 * reach the same handler, and a path with no route gets a 404 here instead of an answer from any
 * real host.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside servers the app talks to (the app vendor's API, JD's servers and the
 * time servers): one HTTP server on loopback, told apart by path. start() also sets the app's
 * server setting (the JVM system property "jdqd.server"), so that every request the app sends
 * through OkHttp reaches this server with its path and query kept.
 */
public class StandInServer {
    public static final String SETTING = "jdqd.server";

    /** Answers one request. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        public final Map<String, List<String>> headers;

        Request(String method, String path, Map<String, String> query, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** A value of the Cookie header, or null. */
        public String cookie(String name) {
            String all = header("Cookie");
            if (all == null) return null;
            for (String part : all.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
            return null;
        }

        /** The form fields of a url-encoded body. */
        public Map<String, String> form() {
            return parse(body);
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final String body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(String body) {
            return new Reply(200, "application/json; charset=utf-8", body);
        }

        public static Reply text(String body) {
            return new Reply(200, "text/plain; charset=utf-8", body);
        }
    }

    private final HttpServer server;
    private final List<String> prefixes = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
    }

    /** Starts the server with every stand-in registered and points the app's setting at it. */
    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer();
        VendorApi.register(s);
        JdApi.register(s);
        TimeApi.register(s);
        s.server.start();
        System.setProperty(SETTING, s.baseUrl());
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(SETTING);
    }

    /** A path that ends in '/' takes every path below it; any other path matches exactly. */
    public void route(String path, Handler handler) {
        prefixes.add(path);
        handlers.add(handler);
    }

    private Handler find(String path) {
        for (int i = 0; i < prefixes.size(); i++) {
            String p = prefixes.get(i);
            if (p.endsWith("/") ? path.startsWith(p) : path.equals(p)) return handlers.get(i);
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Handler h = find(path);
            if (h == null) {
                reply = new Reply(404, "text/plain", "no stand-in for " + path);
            } else {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                reply = h.handle(new Request(ex.getRequestMethod(), path, parse(ex.getRequestURI().getRawQuery()), body, ex.getRequestHeaders()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e));
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
