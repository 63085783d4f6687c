/*
 * Drives the push plugin through its method channel the way Dart would, under Robolectric, and
 * checks both the replies and the calls the plugin sends back on the "xs_push_plugin_android"
 * channel. Each test gets a local backend serving example/backend and a new Flutter engine with
 * the generated plugins registered, after the SDK's process-wide state is reset. Calls go through
 * call(), which runs the main looper until the reply is in. Replies use the method-channel
 * envelope seen here: a one-element list on success, a three-element list on error, and null for a
 * method the plugin does not know. Reports the plugin posts are read back from the backend in
 * arrival order by nextReport().
 */
package com.ixmeto.xs_push_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import backend.BackendServer;
import com.igexin.sdk.PushManager;
import com.ixmeto.xs_push_plugin.route.RouteActivity;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XsPushPluginTest {
    private Application app;
    private FlutterEngine engine;
    private BackendServer backend;
    /**
     * Every message the plugin sends to Dart on its Android channel, in order of sending; tests
     * pick events by index, so an extra or a reordered event shifts every later index.
     */
    private final List<MethodCall> toDart = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A backend for each test, stopped in tearDown, so the requests one test sees are not left
        // over from another.
        backend = new BackendServer(new File("example/backend")).start();
        // The SDK and the launch flag live for the process; each test starts as a fresh one.
        Field init = XsPush.class.getDeclaredField("init");
        init.setAccessible(true);
        // The flag is reached with getDeclaredField and setAccessible, so it is written whatever
        // its declared visibility.
        init.set(XsPush.getInstance(), false);
        XsPushPlugin.MAIN_ACTIVITY_LAUNCHED = false;
        // The engine is made only after the resets, so the plugins registered on it start from the
        // reset state.
        engine = new FlutterEngine(app);
        // The listener is set before the plugins are registered, so a message sent while they
        // register is recorded too.
        engine.getDartExecutor().setDartListener((channel, message) -> {
            // Only the plugin's outgoing channel is kept, and its messages are cast to MethodCall;
            // another message type on that channel would make the cast throw.
            if (channel.equals("xs_push_plugin_android")) toDart.add((MethodCall) message);
        });
        GeneratedPluginRegistrant.registerWith(engine);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Sends the call as Dart would, then idles the main looper so the plugin's handler and any
     * reply it posts to the main thread run. The assert fails the test if the reply has not come
     * by then, for example when it is given from another thread later. The raw envelope is
     * returned.
     */
    private Object call(String method, Object arguments) {
        DartExecutor.Pending pending = engine.getDartExecutor().invokeFromDart("xs_push_plugin", method, arguments);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pending.done);
        return pending.reply;
    }

    /**
     * Builds an argument map from alternating keys and values, e.g. map("a", 1, "b", 2) gives
     * {a=1, b=2}; an odd count throws at the last key, and a key that is not a String fails the
     * cast.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * The success envelope that call() returns: a one-element list holding the result.
     */
    private static List<Object> success(Object value) {
        return Collections.singletonList(value);
    }

    /**
     * Waits up to 100 × 50 ms = 5 s for the backend to receive anything, then takes the oldest
     * request, so reports must be read in the order they were sent. If none came, remove(0)
     * throws. The request must be a POST to path; its body text is returned.
     */
    private String nextReport(String path) throws InterruptedException {
        for (int i = 0; i < 100 && backend.requests.isEmpty(); i++) Thread.sleep(50);
        BackendServer.Request request = backend.requests.remove(0);
        assertEquals("POST " + path, request.method + " " + request.path);
        return request.text();
    }

    /**
     * baseUrl points the plugin at the local backend, so the device report and bind reports land
     * in backend.requests.
     */
    private Object initPushSDK() {
        return call("initPushSDK", map("pushAppId", "app-1", "appVersion", "1.0.0", "deviceId", "device-1",
                "baseUrl", backend.url()));
    }

    @Test
    public void deviceJobs() {
        assertEquals(success("Android " + Build.VERSION.RELEASE), call("getPlatformVersion", null));
        // The shadow NotificationManager switches notifications off and then on, and
        // checkNotifySetting follows each change.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertEquals(success(false), call("checkNotifySetting", null));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        assertEquals(success(true), call("checkNotifySetting", null));

        // openAppSetting answers true and starts the app's notification settings page for this
        // package.
        assertEquals(success(true), call("openAppSetting", null));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        assertEquals(success(true), call("vibrate", null));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(success(true), call("playBee", null));
        // An unknown method gets no envelope at all: the null reply means not implemented.
        assertNull(call("noSuchMethod", null));
    }

    @Test
    public void bindAndUnbindRefuseBeforeInitThenReportUnderTheBaseUrl() throws Exception {
        // Before initPushSDK both calls answer with an error envelope: code "", the message,
        // details "". Neither sends anything to the backend.
        List<Object> refused = Arrays.asList("", "you must call 'initPushSDK' before 'bindUser'", "");
        assertEquals(refused, call("bindUser", map("userId", "u-1")));
        assertEquals(Arrays.asList("", "you must call 'initPushSDK' before 'unbindUser'", ""), call("unbindUser", map()));
        assertTrue(backend.requests.isEmpty());

        // The client id that the Dart side saved with shared_preferences.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.key_push_client_id", "saved-client").commit();
        // initPushSDK reads the client id that the shared_preferences plugin stores in
        // "FlutterSharedPreferences" under its "flutter." key prefix, and reports it together with
        // deviceId and appId.
        assertEquals(success(true), initPushSDK());
        String device = nextReport("/report/device");
        assertTrue(device, device.contains("\"clientId\":\"saved-client\"") && device.contains("\"deviceId\":\"device-1\"")
                && device.contains("\"appId\":\"app-1\""));

        assertEquals(success(true), call("bindUser", map("userId", "u-1", "bizType", "driver", "token", "t-1",
                "isEnabledMultiTerminal", true)));
        assertTrue(nextReport("/report/device/bind").contains("\"userId\":\"u-1\""));
        // Binding a second user while u-1 is still bound is reported once, under the combined path
        // /report/device/unbind/bind.
        assertEquals(success(true), call("bindUser", map("userId", "u-2", "bizType", "driver", "token", "t-2")));
        nextReport("/report/device/unbind/bind");
        // Without arguments the last bound user is unbound.
        assertEquals(success(true), call("unbindUser", map()));
        String unbind = nextReport("/report/device/unbind");
        assertTrue(unbind, unbind.contains("\"userId\":\"u-2\"") && unbind.contains("\"token\":\"t-2\""));
    }

    @Test
    public void turnPushOffAndOn() {
        // Switching push off and on needs no initPushSDK; isPushTurnedOn follows each switch.
        assertEquals(success(true), call("turnOffPush", null));
        assertEquals(success(false), call("isPushTurnedOn", null));
        assertEquals(success(true), call("turnOnPush", null));
        assertEquals(success(true), call("isPushTurnedOn", null));
    }

    @Test
    public void debugLoggerGetsTheSdkLogUnderTheTag() {
        // After setDebugLogger the SDK logs under the given tag: first its manifest check, then
        // each badge number set, with 0 when badgeNum is not given.
        assertEquals(success(true), call("setDebugLogger", map("TAG", "MY_PUSH")));
        assertEquals(success(true), call("setHwBadgeNum", map("badgeNum", 3)));
        assertEquals(success(true), call("setHwBadgeNum", map()));
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MY_PUSH")) lines.add(item.msg);
        assertEquals(Arrays.asList("checkManifest: intent service com.ixmeto.xs_push_plugin.service.XsPushIntentService",
                "setHwBadgeNum 3", "setHwBadgeNum 0"), lines);
    }

    @Test
    public void pushEventsReachDart() {
        // The events, traced: init gives servicePid, clientId and online state (0-2); turnOffPush
        // gives a command result and online state false (3-4); the transmission sent while push is
        // off gives no event; turnOnPush gives online state and the command result {action:
        // turnOnPush} (5-6); then the message data and the notification's arrival and click (7-9).
        assertEquals(success(true), initPushSDK());
        String clientId = PushManager.getInstance().getClientid(app);
        call("turnOffPush", null);
        PushManager.getInstance().sendTransmission(app, "dropped");
        call("turnOnPush", null);
        PushManager.getInstance().sendTransmission(app, "{\"orderId\":1}");
        PushManager.getInstance().sendNotification(app, "Title", "Text", true);
        // Events posted to the main thread reach toDart only once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> methods = new ArrayList<>();
        for (MethodCall call : toDart) methods.add(call.method);
        assertEquals(Arrays.asList("onReceiveServicePid", "onReceiveClientId", "onReceiveOnlineState",
                "onReceiveCommandResult", "onReceiveOnlineState", "onReceiveOnlineState", "onReceiveCommandResult",
                "onReceiveMessageData", "onNotificationMessageArrived", "onNotificationMessageClicked"), methods);
        assertEquals(clientId, toDart.get(1).arguments);
        assertEquals(false, toDart.get(4).arguments);
        assertEquals(map("action", "turnOnPush"), toDart.get(6).arguments);
        Map<?, ?> data = (Map<?, ?>) toDart.get(7).arguments;
        assertEquals("{\"orderId\":1}", data.get("payload"));
        assertEquals(clientId, data.get("clientId"));
        Map<?, ?> clicked = (Map<?, ?>) toDart.get(9).arguments;
        assertEquals("Title", clicked.get("title"));
        // The click carries the same messageId as the arrival, which ties the two events to one
        // notification.
        assertEquals(((Map<?, ?>) toDart.get(8).arguments).get("messageId"), clicked.get("messageId"));
    }

    @Test
    public void generatedIntentUriOpensRouteActivityThatForwardsTheClick() throws Exception {
        Object reply = call("generateIntentUri", map("pkg", app.getPackageName(), "msgId", 7, "pushType", 2,
                "payLoad", "{\"page\":\"order\"}"));
        // The reply is a success envelope holding an intent: URI; parsed with URI_INTENT_SCHEME it
        // gives the push action and the RouteActivity component.
        Intent intent = Intent.parseUri((String) ((List<?>) reply).get(0), Intent.URI_INTENT_SCHEME);
        assertEquals("com.ixmeto.action.push", intent.getAction());
        assertEquals(RouteActivity.class.getName(), intent.getComponent().getClassName());

        // The main screen is not up: it is started, and Dart gets the click.
        RouteActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // RouteActivity finishes itself once it has forwarded the click.
        assertTrue(route.isFinishing());
        assertEquals(FlutterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("onNotificationMessageClicked", toDart.get(0).method);
        Map<?, ?> clicked = (Map<?, ?>) toDart.get(0).arguments;
        // msgId, sent as the int 7, reaches Dart as the long 7L, while pushType stays the int 2.
        assertEquals(7L, clicked.get("msgId"));
        assertEquals(2, clicked.get("pushType"));
        assertEquals("{\"page\":\"order\"}", clicked.get("payload"));

        // Once the engine is attached to the main screen, no second one is started.
        engine.getPlugins().attachToActivity(Robolectric.buildActivity(FlutterActivity.class).setup().get());
        // The same intent opens RouteActivity a second time, now with the engine attached to a
        // main screen.
        Robolectric.buildActivity(RouteActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The second open still forwards its click, so Dart has had two messages in all.
        assertEquals(2, toDart.size());
    }
}
