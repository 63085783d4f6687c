/*
 * Plays a script against the host app under Robolectric: run() starts a local backend with the
 * offline, patch and upload routes, installs the bundled libapp.so, starts the hotfix code and
 * FlutterBoost, creates the Flutter activity and its engine, then reads the file named by -Dscript
 * line by line. Each line is one step(): a channel call as Dart, a push delivery, a screen action,
 * a device event or a wait. After each step settle() runs the main looper, and flush() prints
 * channel replies, opens screens that were started, hands back results of finished ones and prints
 * new toasts. Everything seen is printed to standard output through describe(), and the script's
 * JSON becomes the value types Dart's codec delivers through json().
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import backend.BackendServer;
import backend.OfflineRoutes;
import backend.PatchRoutes;
import backend.UploadRoutes;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.igexin.sdk.PushManager;
import com.ixmeto.flutter.hotfix.XsHotfix;
import com.ixmeto.flutter.hotfix.utils.ConstantsKt;
import io.flutter.app.FlutterApplication;
import com.idlefish.flutterboost.FlutterBoost;
import com.ixmeto.offline.web_container.WebContainerPlugin;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host app's part for the plugins, then plays Dart's part from a script.
 * Run: mvn -B -q test -Dtest=ExampleHost -Dscript=example/bugly.txt [-Dbackend=example/backend]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageShadow.class)
public class ExampleHost {
    /**
     * serializeNulls keeps null map values in printed output, and disableHtmlEscaping prints
     * characters such as < and = as they are.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /**
     * Names for the calls in pending, kept at the same index: channel and method, or channel and
     * null for a raw send.
     */
    private final List<String[]> pendingNames = new ArrayList<>();
    private final List<DartExecutor.Pending> pending = new ArrayList<>();
    private FlutterEngine engine;
    /**
     * Counts the platform views made, to number them in the output.
     */
    private int views;
    private Application app;
    private Activity flutterActivity;
    /** The web view's thread for JS interfaces, with its looper as on a device. */
    private HandlerThread bridgeThread;
    /** The screens opened over the Flutter activity, newest last. */
    private final List<Screen> screens = new ArrayList<>();
    /**
     * How many of the app's shown toasts have been printed already.
     */
    private int toasts;
    /** The last request a screen sent to an app outside this one (camera, scanner) for a result, and that screen. */
    private ShadowActivity.IntentForResult outside;
    /**
     * The screen on top when the outside request was seen; it is the one that gets the "device"
     * answer.
     */
    private Activity outsideCaller;

    @Test
    public void run() throws Exception {
        // The run needs a script; without -Dscript it stops with that message.
        String script = Objects.requireNonNull(System.getProperty("script"), "give -Dscript=<file>");
        app = RuntimeEnvironment.getApplication();
        BackendServer backend = new BackendServer(new File(System.getProperty("backend", "example/backend"))).start();
        OfflineRoutes.install(backend);
        PatchRoutes.install(backend);
        UploadRoutes.install(backend);
        // Every request the backend serves is printed with its status, between the steps that
        // caused it.
        backend.setListener((request, response) ->
                print("backend served " + request.method + " " + request.path + " -> " + response.status));
        // Code that reads the backend.url system property finds the local backend.
        System.setProperty("backend.url", backend.url());
        print("backend at " + backend.url());

        // The app as installed (its bundled libapp.so in the native library folder), then its start-up.
        File libs = new File(app.getDataDir(), "lib");
        Files.createDirectories(libs.toPath());
        Files.copy(new File("example/app/libapp.so").toPath(), new File(libs, "libapp.so").toPath());
        // The package's native library folder is pointed at the copy, and both are done before the
        // hotfix start-up that follows.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir = libs.getPath();
        XsHotfix.INSTANCE.init((FlutterApplication) app);
        // The hotfix code is pointed at the local backend after its init.
        ConstantsKt.setBASE_URL(backend.url());
        FlutterShellArgs shellArgs = new FlutterShellArgs(new String[0]);
        XsHotfix.INSTANCE.hookFlutterShellArgs(shellArgs);
        // The printed arguments show what hookFlutterShellArgs added to an empty list.
        print("shell args " + Arrays.toString(shellArgs.toArray()));

        WebContainerPlugin.Companion.initFlutterBoost();
        // Android runs the file downloader's service (in its own process on a device) when it is bound.
        Class<? extends Service> downloads = FileDownloadService.SeparateProcessService.class;
        // Binding to the downloader's service gets the binder of a service built and created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, downloads),
                Robolectric.buildService(downloads).create().get().onBind(new Intent(app, downloads)));
        // A null URL means text sent to a page; otherwise the text is what the app served for that
        // URL, with each whitespace run shown as one space.
        WebPageShadow.listener = (url, text) -> print(url == null ? "to page " + text
                : "page " + url + " served by the app: " + text.replaceAll("\\s+", " "));

        // FlutterBoost makes the app's one engine when the first activity is created, and adds every
        // plugin of the app's generated plugin registrant to it.
        flutterActivity = Robolectric.buildActivity(FlutterActivity.class).setup().get();
        // The engine that FlutterBoost made; channel calls in step() go through its DartExecutor.
        engine = FlutterBoost.instance().engine();
        engine.getDartExecutor().setDartListener((channel, message) -> print("to dart " + channel + " " + describe(message)));
        engine.getPlugins().attachToActivity(flutterActivity);

        // ${backend} in a line becomes the backend URL; blank lines and lines starting with # are
        // skipped. Each step is followed by settle(50), so replies, screens and toasts print right
        // after the line that caused them.
        for (String raw : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8)) {
            String line = raw.trim().replace("${backend}", backend.url());
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            step(line);
            settle(50);
        }
        // The backend is stopped only when every line has run; an exception ends the run before
        // this.
        backend.stop();
    }

    private void step(String line) throws Exception {
        // At most four parts, so JSON in the fourth can hold spaces: "call ch m {"a": 1}" gives
        // [call, ch, m, {"a": 1}]. Commands whose JSON or text begins at the third word split the
        // line again with a limit of 3.
        String[] p = line.split("\\s+", 4);
        DartExecutor dart = engine.getDartExecutor();
        switch (p[0]) {
            case "call":
                // Tracked under channel and method, so flush prints its reply as an envelope;
                // arguments are optional.
                track(new String[]{p[1], p[2]}, dart.invokeFromDart(p[1], p[2], p.length > 3 ? json(p[3]) : null));
                break;
            case "send":
                // A raw message; its name has null as method, so flush prints the reply as it is.
                track(new String[]{p[1], null}, dart.sendFromDart(p[1], json(line.split("\\s+", 3)[2])));
                break;
            case "answer":
                dart.answerFromDart(p[1], p[2], json(p[3]));
                break;
            case "push": // the push service delivers: push message <payload-json> | push click {"title","content"}
                String[] push = line.split("\\s+", 3);
                // "message" hands the payload to the push SDK as a transmission; anything else is
                // taken as a notification with title and content.
                if (push[1].equals("message")) PushManager.getInstance().sendTransmission(app, push[2]);
                else {
                    Map<?, ?> notification = (Map<?, ?>) json(push[2]);
                    PushManager.getInstance().sendNotification(app, (String) notification.get("title"), (String) notification.get("content"), true);
                }
                break;
            case "open":
                // Started from the top screen; flush then builds the started activity as a screen.
                top().startActivity(new Intent().setClassName(app, p[1])
                        .putExtras(p.length > 2 ? bundle(JsonParser.parseString(line.split("\\s+", 3)[2]).getAsJsonObject()) : new Bundle()));
                break;
            case "type":
                EditText field = (EditText) view(p[1]);
                for (char c : line.split("\\s+", 3)[2].toCharArray()) {
                    // Each character replaces the current selection, as typing does, so listeners
                    // on the field see one change per character.
                    field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), String.valueOf(c));
                }
                print("text " + p[1] + " " + describe(field.getText().toString()));
                break;
            case "click":
                View view = view(p[1]);
                // A hidden or disabled view is reported rather than clicked.
                if (view.isClickable() && view.isEnabled()) view.performClick();
                else print("not clickable " + p[1]);
                break;
            case "back":
                top().onBackPressed();
                break;
            case "view": // a platform view, made as Flutter makes it, shown on the Flutter screen
                // Made by the engine's platform view registry from the view type and optional
                // creation arguments, then laid out full size: -1 is MATCH_PARENT for both sides.
                View platformView = engine.getPlatformViewsController().getRegistry()
                        .createView(flutterActivity, p[1], p.length > 2 ? json(line.split("\\s+", 3)[2]) : null).getView();
                flutterActivity.addContentView(platformView, new ViewGroup.LayoutParams(-1, -1));
                print("view " + views++ + " " + p[1] + ": " + platformView.getClass().getSimpleName());
                break;
            case "location": // the device's position: <lat> <lon>
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(p[1]));
                fix.setLongitude(Double.parseDouble(p[2]));
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // a fix has its time: updates come at most one per interval
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            case "permission": // the user answers the permission dialog of the top screen: permission allow|deny,
                // or allows the permissions named in the system settings: permission allow <permission>...
                if (p.length > 2) {
                    // With permission names, they are granted as in the system settings, and no
                    // screen is told.
                    shadowOf(app).grantPermissions(line.split("\\s+", 3)[2].split("\\s+"));
                    break;
                }
                // Otherwise the top screen's last permission request is answered: allow grants
                // every requested permission and reports all granted, deny reports all denied. A
                // screen that asked for nothing leaves request null.
                ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
                if (p[1].equals("allow")) shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, p[1].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "device": // that outside app answers: device ok [<json-extras>] | device cancel; a "file" extra is
                // written where the screen asked (EXTRA_OUTPUT)
                JsonObject extras = p.length > 2 ? JsonParser.parseString(line.split("\\s+", 3)[2]).getAsJsonObject() : new JsonObject();
                JsonElement file = extras.remove("file");
                if (file != null) {
                    Uri output = outside.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    // Written through the descriptor: closing it fails on this JDK under Robolectric.
                    Files.copy(new File(file.getAsString()).toPath(), new FileOutputStream(app.getContentResolver().openFileDescriptor(output, "w").getFileDescriptor()));
                }
                // The answer goes to the screen that made the outside request, with that request's
                // intent; "ok" gives RESULT_OK, anything else RESULT_CANCELED. It needs an earlier
                // outside request.
                shadowOf(outsideCaller).receiveResult(outside.intent, p[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().putExtras(bundle(extras)));
                break;
            case "js": // a message that the top page's script posts through XSBridge.postMessage
                // Everything after "js " is the message.
                postFromPage(line.split("\\s+", 2)[1]);
                break;
            case "wait":
                settle(Long.parseLong(p[1]));
                break;
            default:
                // An unknown command ends the run.
                throw new IllegalArgumentException("unknown script line: " + line);
        }
    }

    /**
     * Adds to both lists together, which keeps each name at its call's index.
     */
    private void track(String[] name, DartExecutor.Pending call) {
        pendingNames.add(name);
        pending.add(call);
    }

    /** Runs the main looper and lets background work go on for ms, printing what arrived meanwhile. */
    private void settle(long ms) throws Exception {
        flush();
        // Steps of at most 50 ms: each advances the main looper that far, flushes, stops once t
        // reaches ms, and otherwise sleeps at most 20 ms of real time for background threads. For
        // settle(50): at t = 0 the looper runs 50 ms, flushes and sleeps 20 ms; at t = 50 it runs
        // 50 ms more, flushes and stops. settle(0) idles once for no time and flushes.
        long step = Math.min(ms, 50);
        for (long t = 0; ; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            flush();
            if (t >= ms) break;
            Thread.sleep(Math.min(step, 20));
        }
    }

    private void flush() throws Exception {
        // Walks both lists in step and removes only finished calls; those still waiting stay for a
        // later flush.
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
        ShadowActivity.IntentForResult started;
        // Each started activity is taken from the activity's list, and the matching start is taken
        // from the application's list as well, so it does not linger there.
        while ((started = shadowOf(flutterActivity).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            Intent intent = started.intent;
            print("started " + (intent.getComponent() != null ? intent.getComponent() : intent.getAction() + " " + intent.getDataString()) + " " + describe(intent.getExtras() == null ? null : intent.getExtras().keySet()));
            // An intent without a component, or for another package, is not opened; if it asked
            // for a result and names no package, it is kept for a later "device" line.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                if (started.requestCode >= 0 && intent.getPackage() == null) {
                    outside = started;
                    outsideCaller = top();
                }
                continue;
            }
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            // The caller is the top screen before this one is added; the screen is added before
            // setup, so an activity it starts during setup gets it as caller when the loop comes
            // round again.
            screens.add(new Screen(screen, top(), started));
            screen.setup();
            // The first thing printed for a new screen is its visible texts.
            print("screen " + screen.get().getClass().getSimpleName() + " " + describe(texts(screen.get().getWindow().getDecorView(), new ArrayList<>())));
        }
        // Newest first, so removing by index does not shift the screens still to visit.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen screen = screens.get(i);
            if (!screen.controller.get().isFinishing()) continue;
            ShadowActivity shadow = shadowOf(screen.controller.get());
            screens.remove(i);
            // A finished screen is taken down through pause, stop and destroy before its result is
            // passed on.
            screen.controller.pause().stop().destroy();
            String name = screen.controller.get().getClass().getSimpleName();
            // A request code below 0 means the screen was started for no result, so only its
            // closing is printed.
            if (screen.started.requestCode < 0) {
                print("closed " + name);
                continue;
            }
            print("result " + shadow.getResultCode() + " " + (shadow.getResultIntent() == null ? null : shadow.getResultIntent().getExtras()) + " from " + name + " to " + screen.caller.getClass().getSimpleName());
            // The finished screen's result code and intent go to the screen that started it, with
            // the intent it was started with.
            shadowOf(screen.caller).receiveResult(screen.started.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        List<android.widget.Toast> shown = shadowOf(app).getShownToasts();
        // The toasts counter keeps its place, so each toast is printed once.
        for (; toasts < shown.size(); toasts++) print("toast " + toastText(shown.get(toasts)));
    }

    /** A toast's text, or that of the view it shows (ToastUtils and custom toasts show a view). */
    private static String toastText(android.widget.Toast toast) {
        View view = toast.getView();
        // A TextView toast view is read directly; another view is searched for
        // android.R.id.message.
        TextView text = view instanceof TextView ? (TextView) view : view == null ? null : view.findViewById(android.R.id.message);
        // With neither, the text of the latest toast is used.
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** An opened screen, the screen it was started from, and how (a request code below 0: for no result). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final ShadowActivity.IntentForResult started;

        Screen(ActivityController<? extends Activity> controller, Activity caller, ShadowActivity.IntentForResult started) {
            this.controller = controller;
            this.caller = caller;
            this.started = started;
        }
    }

    private Activity top() {
        // The newest opened screen, or the Flutter activity when none is open.
        return screens.isEmpty() ? flutterActivity : screens.get(screens.size() - 1).controller.get();
    }

    /** A view of the top screen, by its resource name. */
    private View view(String id) {
        Activity screen = top();
        // getIdentifier gives 0 for an unknown name, no view is found, and requireNonNull throws
        // with the message.
        View view = screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
        return Objects.requireNonNull(view, "no view " + id + " on " + screen.getClass().getSimpleName());
    }

    /** The texts that a screen shows, in layout order. */
    private static List<String> texts(View view, List<String> out) {
        // A view that is not visible is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Any TextView subclass with text counts, buttons and fields included; the walk is
        // depth-first in child order.
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** Intent extras from a JSON object: objects become Bundles, the rest booleans, numbers or strings. */
    private static Bundle bundle(JsonObject json) {
        Bundle bundle = new Bundle();
        json.entrySet().forEach(e -> {
            // Each value is first turned into Dart's types, e.g.
            // {"n":3,"big":5000000000,"x":1.5,"o":{"k":true}} puts an int, a long, a double and a
            // nested Bundle.
            Object value = dart(e.getValue());
            if (value instanceof Map) bundle.putBundle(e.getKey(), bundle(e.getValue().getAsJsonObject()));
            else if (value instanceof Boolean) bundle.putBoolean(e.getKey(), (Boolean) value);
            else if (value instanceof Integer) bundle.putInt(e.getKey(), (Integer) value);
            else if (value instanceof Long) bundle.putLong(e.getKey(), (Long) value);
            else if (value instanceof Double) bundle.putDouble(e.getKey(), (Double) value);
            else bundle.putString(e.getKey(), value == null ? null : String.valueOf(value));
        });
        return bundle;
    }

    /** Posts the message into the top screen's web page on a bridge thread, as the page's script would. */
    private void postFromPage(String message) throws InterruptedException {
        Object bridge = null;
        // Screens are searched newest first for a web view that has the XSBridge interface.
        for (int i = screens.size() - 1; i >= 0 && bridge == null; i--) {
            android.webkit.WebView page = findWebView(screens.get(i).controller.get().getWindow().getDecorView());
            if (page != null) bridge = shadowOf(page).getJavascriptInterface("XSBridge");
        }
        if (bridge == null) {
            print("no web page is open");
            return;
        }
        Object target = bridge;
        // One bridge thread, made on first use and kept for later messages.
        if (bridgeThread == null) (bridgeThread = new HandlerThread("JavaBridge")).start();
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The message is posted to that thread and the caller waits for the call to end, so
        // whatever it posts to the main looper is there for the next settle.
        new Handler(bridgeThread.getLooper()).post(() -> {
            try {
                // Found by reflection on the interface object's class and made accessible, so the
                // class need not be public.
                java.lang.reflect.Method postMessage = target.getClass().getMethod("postMessage", String.class);
                postMessage.setAccessible(true);
                postMessage.invoke(target, message);
            } catch (ReflectiveOperationException e) {
                // Exceptions thrown inside postMessage arrive wrapped, so their cause is printed.
                print("js failed: " + (e.getCause() != null ? e.getCause() : e));
            }
            // The count-down follows the catch, so the wait also ends after a reflective failure.
            done.countDown();
        });
        done.await();
    }

    private static android.webkit.WebView findWebView(View view) {
        // Depth-first: the first web view found in child order is returned.
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String envelope(Object reply) {
        // A null reply means not implemented; one element is success; anything else is an error,
        // printed whole, e.g. ["", "msg", ""].
        if (reply == null) return "notImplemented";
        List<?> e = (List<?>) reply;
        return e.size() == 1 ? "success " + describe(e.get(0)) : "error " + describe(e);
    }

    static String describe(Object value) {
        // A method call is shown as its method followed by its arguments.
        if (value instanceof MethodCall) {
            MethodCall call = (MethodCall) value;
            return call.method + " " + describe(call.arguments);
        }
        try {
            return GSON.toJson(value);
        } catch (RuntimeException e) {
            // Values that Gson cannot serialize are shown with toString.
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
            // A HashMap: the JSON key order is not kept.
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
        // A number with a point or an exponent becomes a Double, so 1e3 gives 1000.0.
        if (n.contains(".") || n.contains("e") || n.contains("E")) return e.getAsDouble();
        long l = e.getAsLong();
        // Other numbers become an Integer when they fit in int and a Long otherwise: 7 gives
        // Integer 7, 5000000000 gives a Long.
        return l == (int) l ? (Object) (int) l : (Object) l;
    }

    private static void print(String s) {
        // All output goes to standard output, which is where a run's transcript is read.
        System.out.println(s);
    }
}
