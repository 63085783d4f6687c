// Stand-in for the app's own back ends (hot-fix patch server, offline-package server, push report
// server, upload and feedback servers), which can't be had here. One small HTTP server on 127.0.0.1 that
// serves the files of the folder that the run names, records every request it is sent, and answers the
// endpoints that the modules register from the files it holds. A POST that no route takes is a report
// or an upload: it is recorded and acknowledged with {"code":200}.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Port 0 lets the system pick a free port, so url() and stop() work only after start(). Every path
 * goes through handle: the request is recorded first, then a route registered for exactly that
 * path answers; failing that, a GET reads the file under root if its canonical path stays under
 * root's, and any other method is acknowledged. A RuntimeException from a route becomes a 500
 * answer, and the listener sees request and answer before the reply is written.
 */
public class BackendServer {
    public final File root;
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private HttpServer server;
    private Listener listener;

    public BackendServer(File root) {
        this.root = root;
    }

    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
                readAll(exchange.getRequestBody()));
        requests.add(request);
        Response response;
        try {
            Route route = routes.get(request.path);
            if (route != null) {
                response = route.serve(request);
            } else if (request.method.equals("GET")) {
                File file = new File(root, request.path);
                response = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())
                        ? new Response(200, "application/octet-stream", Files.readAllBytes(file.toPath()))
                        : Response.json(404, "{\"code\":404,\"message\":\"not found\"}");
            } else {
                response = Response.json(200, "{\"code\":200,\"message\":\"ok\",\"success\":true}");
            }
        } catch (RuntimeException e) {
            response = Response.json(500, "{\"code\":500,\"message\":\"" + e + "\"}");
        }
        if (listener != null) listener.served(request, response);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** The MD5 of a file the server holds, as lower-case hex. */
    public static String md5(File file) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public interface Route {
        Response serve(Request request);
    }

    public interface Listener {
        void served(Request request, Response response);
    }

    public static final class Request {
        public final String method, path, query, contentType;
        public final byte[] body;

        Request(String method, String path, String query, String contentType, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
