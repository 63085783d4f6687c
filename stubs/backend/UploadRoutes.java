// Stand-in for the app's upload server (the web pages' `upload` through the JS bridge), part of the
// app's own back end. POST /upload takes the multipart form that the web container sends (parts "file"
// and "objectName"), keeps the file and serves it back at /uploads/<objectName>/<file name>; the answer
// names that URL: {"code":1001,"message":"ok","data":["<url>"],"success":true}. A form without a file
// part is refused with 400.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UploadRoutes {
    private static final Pattern PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private UploadRoutes() {
    }

    public static void install(BackendServer server) {
        server.route("/upload", request -> {
            Map<String, String> names = new HashMap<>();
            Map<String, byte[]> parts = parts(request, names);
            String fileName = names.get("file");
            if (fileName == null) {
                return BackendServer.Response.json(400, "{\"code\":400,\"message\":\"no file part\",\"success\":false}");
            }
            byte[] objectName = parts.get("objectName");
            String path = "/uploads/" + (objectName == null ? "" : new String(objectName, StandardCharsets.UTF_8) + "/") + fileName;
            byte[] file = parts.get("file");
            server.route(path, served -> new BackendServer.Response(200, "application/octet-stream", file));
            JsonArray data = new JsonArray();
            try {
                data.add(server.url() + new URI(null, null, path, null).toASCIIString().substring(1));
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("code", 1001);
            answer.addProperty("message", "ok");
            answer.add("data", data);
            answer.addProperty("success", true);
            return BackendServer.Response.json(200, answer.toString());
        });
    }

    /** The form's parts by name; the file name of each part that has one goes into fileNames. */
    private static Map<String, byte[]> parts(BackendServer.Request request, Map<String, String> fileNames) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = request.contentType == null ? "" : request.contentType;
        int at = type.indexOf("boundary=");
        if (at < 0) return parts;
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int next = indexOf(body, boundary, start + boundary.length);
            if (next < 0) break;
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Map<String, String> disposition = new HashMap<>();
            for (Matcher m = PARAMETER.matcher(headers); m.find(); ) disposition.put(m.group(1), m.group(2));
            String name = disposition.get("name");
            if (name != null) {
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                if (disposition.containsKey("filename")) fileNames.put(name, disposition.get("filename"));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
