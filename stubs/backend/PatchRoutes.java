// Stand-in for the hot-fix patch server's check endpoint (part of the app's own back end, which can't be
// had). It answers api/patch/check from the patch zips under <served folder>/patch/: <patchCode>.zip, each
// holding the so_meta.txt the app reads (type,arch,oldSoMD5,patchSoMD5,newSoMD5), and an optional
// <patchCode>.properties with silentUpgrade (the strategy, default 1) and desc. The patch for the base
// version sent is the one whose oldSoMD5 equals it (the highest patchCode wins); md5, size and url are
// computed from its zip, which BackendServer serves as a file. The upgrade report and the log upload are
// POSTs that BackendServer records and acknowledges.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

public final class PatchRoutes {
    private PatchRoutes() {
    }

    public static void install(BackendServer server) {
        server.route("/api/patch/check", request -> check(server, request));
    }

    private static BackendServer.Response check(BackendServer server, BackendServer.Request request) {
        JsonObject params = new Gson().fromJson(request.text(), JsonObject.class);
        String baseVersion = params.get("baseVersion").getAsString();
        String currentVersion = params.has("currentVersion") && !params.get("currentVersion").isJsonNull()
                ? params.get("currentVersion").getAsString() : "";
        File best = null;
        String[] bestMeta = null;
        File[] zips = new File(server.root, "patch").listFiles((dir, name) -> name.endsWith(".zip"));
        for (File zip : zips == null ? new File[0] : zips) {
            String[] meta = soMeta(zip);
            if (meta != null && meta[2].equals(baseVersion) && (best == null || code(zip) > code(best))) {
                best = zip;
                bestMeta = meta;
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("baseVersion", baseVersion);
        data.put("currentVersion", currentVersion);
        if (best == null) {
            // The app runs a patch that the server no longer holds for its base: it is invalid.
            data.put("status", currentVersion.isEmpty() ? 0 : -1);
        } else if (bestMeta[4].equals(currentVersion)) {
            data.put("status", 0);
        } else {
            Properties properties = new Properties();
            File sidecar = new File(best.getParent(), code(best) + ".properties");
            if (sidecar.isFile()) {
                try (FileReader reader = new FileReader(sidecar, StandardCharsets.UTF_8)) {
                    properties.load(reader);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            data.put("status", 1);
            data.put("silentUpgrade", Integer.parseInt(properties.getProperty("silentUpgrade", "1")));
            data.put("desc", properties.getProperty("desc", ""));
            data.put("url", server.url() + "patch/" + best.getName());
            data.put("md5", BackendServer.md5(best));
            data.put("size", best.length());
            data.put("patchCode", code(best));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", 200);
        result.put("message", "ok");
        result.put("data", data);
        return BackendServer.Response.json(200, new Gson().toJson(result));
    }

    private static int code(File zip) {
        return Integer.parseInt(zip.getName().substring(0, zip.getName().length() - ".zip".length()));
    }

    /** The first so_meta.txt line with five fields, or null. */
    private static String[] soMeta(File zip) {
        try (ZipFile file = new ZipFile(zip)) {
            if (file.getEntry("so_meta.txt") == null) return null;
            try (InputStream in = file.getInputStream(file.getEntry("so_meta.txt"))) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String[] meta = line.trim().split(",");
                    if (meta.length >= 5) return meta;
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
