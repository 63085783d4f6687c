package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import backend.BackendServer;
import backend.PatchRoutes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixmeto.flutter.hotfix.XsHotfix;
import com.ixmeto.flutter.hotfix.utils.ConstantsKt;
import io.flutter.app.FlutterApplication;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host app's part for the plugins, then plays Dart's part from a script.
 * Run: mvn -B -q test -Dtest=ExampleHost -Dscript=example/bugly.txt [-Dbackend=example/backend]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<String[]> pendingNames = new ArrayList<>();
    private final List<DartExecutor.Pending> pending = new ArrayList<>();
    private FlutterEngine engine;
    private Application app;
    private int toasts;

    @Test
    public void run() throws Exception {
        String script = Objects.requireNonNull(System.getProperty("script"), "give -Dscript=<file>");
        app = RuntimeEnvironment.getApplication();
        BackendServer backend = new BackendServer(new File(System.getProperty("backend", "example/backend"))).start();
        PatchRoutes.install(backend);
        backend.setListener((request, response) ->
                print("backend served " + request.method + " " + request.path + " -> " + response.status));
        System.setProperty("backend.url", backend.url());
        print("backend at " + backend.url());

        // The app as installed (its bundled libapp.so in the native library folder), then its start-up.
        File libs = new File(app.getDataDir(), "lib");
        Files.createDirectories(libs.toPath());
        Files.copy(new File("example/app/libapp.so").toPath(), new File(libs, "libapp.so").toPath());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir = libs.getPath();
        XsHotfix.INSTANCE.init((FlutterApplication) app);
        ConstantsKt.setBASE_URL(backend.url());
        FlutterShellArgs shellArgs = new FlutterShellArgs(new String[0]);
        XsHotfix.INSTANCE.hookFlutterShellArgs(shellArgs);
        print("shell args " + Arrays.toString(shellArgs.toArray()));

        engine = new FlutterEngine(app);
        engine.getDartExecutor().setDartListener((channel, message) -> print("to dart " + channel + " " + describe(message)));
        GeneratedPluginRegistrant.registerWith(engine);
        Activity activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        engine.getPlugins().attachToActivity(activity);

        for (String raw : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim().replace("${backend}", backend.url());
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            step(line);
            settle(50);
        }
        backend.stop();
    }

    private void step(String line) throws InterruptedException {
        String[] p = line.split("\\s+", 4);
        DartExecutor dart = engine.getDartExecutor();
        switch (p[0]) {
            case "call":
                track(new String[]{p[1], p[2]}, dart.invokeFromDart(p[1], p[2], p.length > 3 ? json(p[3]) : null));
                break;
            case "send":
                track(new String[]{p[1], null}, dart.sendFromDart(p[1], json(line.split("\\s+", 3)[2])));
                break;
            case "answer":
                dart.answerFromDart(p[1], p[2], json(p[3]));
                break;
            case "wait":
                settle(Long.parseLong(p[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown script line: " + line);
        }
    }

    private void track(String[] name, DartExecutor.Pending call) {
        pendingNames.add(name);
        pending.add(call);
    }

    /** Runs the main looper and lets background work go on for ms, printing what arrived meanwhile. */
    private void settle(long ms) throws InterruptedException {
        long step = Math.min(ms, 50);
        for (long t = 0; ; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            flush();
            if (t >= ms) break;
            Thread.sleep(Math.min(step, 20));
        }
    }

    private void flush() {
        Iterator<String[]> names = pendingNames.iterator();
        for (Iterator<DartExecutor.Pending> it = pending.iterator(); it.hasNext(); ) {
            DartExecutor.Pending call = it.next();
            String[] name = names.next();
            if (!call.done) continue;
            it.remove();
            names.remove();
            print(name[1] == null ? "reply " + name[0] + " " + describe(call.reply)
                    : "reply " + name[0] + " " + name[1] + ": " + envelope(call.reply));
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            print("started " + started.getComponent() + " " + describe(started.getExtras() == null ? null : started.getExtras().keySet()));
        }
        List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) print("toast " + ShadowToast.getTextOfLatestToast());
    }

    private static String envelope(Object reply) {
        if (reply == null) return "notImplemented";
        List<?> e = (List<?>) reply;
        return e.size() == 1 ? "success " + describe(e.get(0)) : "error " + describe(e);
    }

    static String describe(Object value) {
        if (value instanceof MethodCall) {
            MethodCall call = (MethodCall) value;
            return call.method + " " + describe(call.arguments);
        }
        try {
            return GSON.toJson(value);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    /** A JSON text as Dart's standard codec hands it over: ints as Integer or Long, maps and lists. */
    static Object json(String text) {
        return dart(JsonParser.parseString(text));
    }

    private static Object dart(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<Object, Object> map = new HashMap<>();
            e.getAsJsonObject().entrySet().forEach(en -> map.put(en.getKey(), dart(en.getValue())));
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> list.add(dart(x)));
            return list;
        }
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        if (e.getAsJsonPrimitive().isString()) return e.getAsString();
        String n = e.getAsString();
        if (n.contains(".") || n.contains("e") || n.contains("E")) return e.getAsDouble();
        long l = e.getAsLong();
        return l == (int) l ? (Object) (int) l : (Object) l;
    }

    private static void print(String s) {
        System.out.println(s);
    }
}
