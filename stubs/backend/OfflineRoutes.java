// Stand-in for the offline-package server, part of the app's own back end. GET
// /api/offline/packages?appId=<id> lists the zips in <served folder>/offline/<id>/, each with what is
// computed from the file: name (the file name without ".zip"), version (its last-modified time), md5 and
// the URL it is downloaded from. BackendServer serves the zips themselves as plain files.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public final class OfflineRoutes {
    private OfflineRoutes() {
    }

    public static void install(BackendServer server) {
        server.route("/api/offline/packages", request -> {
            String appId = "";
            for (String pair : (request.query == null ? "" : request.query).split("&")) {
                if (pair.startsWith("appId=")) appId = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
            File[] zips = new File(server.root, "offline/" + appId).listFiles((dir, name) -> name.endsWith(".zip"));
            JsonArray data = new JsonArray();
            if (zips != null) {
                Arrays.sort(zips);
                for (File zip : zips) {
                    JsonObject item = new JsonObject();
                    item.addProperty("name", zip.getName().substring(0, zip.getName().length() - 4));
                    item.addProperty("version", String.valueOf(zip.lastModified()));
                    item.addProperty("md5", BackendServer.md5(zip));
                    item.addProperty("url", server.url() + "offline/" + appId + "/" + zip.getName());
                    data.add(item);
                }
            }
            JsonObject json = new JsonObject();
            json.addProperty("code", 200);
            json.addProperty("message", "ok");
            json.add("data", data);
            return BackendServer.Response.json(200, json.toString());
        });
    }

}
