package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.BackendServer;
import backend.OfflineRoutes;
import backend.UploadRoutes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.idlefish.flutterboost.FlutterBoost;
import com.ixmeto.offline.web_container.WebContainerPlugin;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host app's part for the plugins, then plays Dart's part from a script.
 * Run: mvn -B -q test -Dtest=ExampleHost -Dscript=example/bugly.txt [-Dbackend=example/backend]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageShadow.class)
public class ExampleHost {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<String[]> pendingNames = new ArrayList<>();
    private final List<DartExecutor.Pending> pending = new ArrayList<>();
    private FlutterEngine engine;
    private Activity activity;
    private int views;
    private Application app;
    private int toasts;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String script = Objects.requireNonNull(System.getProperty("script"), "give -Dscript=<file>");
        app = RuntimeEnvironment.getApplication();
        BackendServer backend = new BackendServer(new File(System.getProperty("backend", "example/backend"))).start();
        OfflineRoutes.install(backend);
        UploadRoutes.install(backend);
        backend.setListener((request, response) ->
                print("backend served " + request.method + " " + request.path + " -> " + response.status));
        System.setProperty("backend.url", backend.url());
        print("backend at " + backend.url());

        WebContainerPlugin.Companion.initFlutterBoost();
        WebPageShadow.listener = (url, text) -> print(url == null ? "to page " + text
                : "page " + url + " served by the app: " + text.replaceAll("\\s+", " "));

        // FlutterBoost makes the app's one engine when the first activity is created, and adds every
        // plugin of the app's generated plugin registrant to it.
        activity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        engine = FlutterBoost.instance().engine();
        engine.getDartExecutor().setDartListener((channel, message) -> print("to dart " + channel + " " + describe(message)));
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
            case "view": // a platform view, made as Flutter makes it, shown on the Flutter screen
                View view = engine.getPlatformViewsController().getRegistry()
                        .createView(activity, p[1], p.length > 2 ? json(line.split("\\s+", 3)[2]) : null).getView();
                activity.addContentView(view, new ViewGroup.LayoutParams(-1, -1));
                print("view " + views++ + " " + p[1] + ": " + view.getClass().getSimpleName());
                break;
            case "location": // the device's position: <lat> <lon>
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(p[1]));
                fix.setLongitude(Double.parseDouble(p[2]));
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            case "js": // a message that the top page's script posts through XSBridge.postMessage
                postFromPage(line.split("\\s+", 2)[1]);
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
            print("started " + (started.getComponent() != null ? started.getComponent() : started.getAction() + " " + started.getDataString())
                    + " " + describe(started.getExtras() == null ? null : started.getExtras().keySet()));
            create(started);
        }
        for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> screen = it.next();
            if (!screen.get().isFinishing()) continue;
            it.remove();
            screen.pause().stop().destroy();
            print("finished " + screen.get().getClass().getName());
        }
        List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) print("toast " + ShadowToast.getTextOfLatestToast());
    }

    /** Creates a started screen of this app as Android would, and prints its visible texts. */
    private void create(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) return;
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            screens.add(screen);
            List<String> texts = new ArrayList<>();
            visibleTexts(screen.get().getWindow().getDecorView(), texts);
            print("created " + type.getName() + " " + describe(texts));
        } catch (ReflectiveOperationException | RuntimeException e) {
            print("could not create " + intent.getComponent().getClassName() + ": " + e);
        }
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Posts the message into the top screen's web page on a bridge thread, as the page's script would. */
    private void postFromPage(String message) throws InterruptedException {
        Object bridge = null;
        for (int i = screens.size() - 1; i >= 0 && bridge == null; i--) {
            android.webkit.WebView page = findWebView(screens.get(i).get().getWindow().getDecorView());
            if (page != null) bridge = shadowOf(page).getJavascriptInterface("XSBridge");
        }
        if (bridge == null) {
            print("no web page is open");
            return;
        }
        Object target = bridge;
        Thread thread = new Thread(() -> {
            try {
                java.lang.reflect.Method postMessage = target.getClass().getMethod("postMessage", String.class);
                postMessage.setAccessible(true);
                postMessage.invoke(target, message);
            } catch (ReflectiveOperationException e) {
                print("js failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
    }

    private static android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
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
