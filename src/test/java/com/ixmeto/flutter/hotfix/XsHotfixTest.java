/*
 * Exercises the hot-fix library end to end against a local BackendServer with PatchRoutes. The
 * server serves patch zips and records the check, upgrade and upload requests, while the app's
 * native lib directory holds BASE as libapp.so. start() mimics a fresh process: it resets static
 * state through reflection, initialises XsHotfix, hooks the Flutter shell arguments and builds an
 * engine whose Dart listener collects every message sent to Dart. Checks run asynchronously.
 * checkDone waits for a check to end by watching the 5-minute alarm get re-armed, and await polls
 * while advancing the main looper.
 */
package com.ixmeto.flutter.hotfix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import backend.BackendServer;
import backend.PatchRoutes;
import com.ixmeto.flutter.hotfix.internal.*;
import com.ixmeto.flutter.hotfix.internal.check.PatchChecker;
import com.ixmeto.flutter.hotfix.internal.report.UpgradeReporter;
import com.ixmeto.flutter.hotfix.plugin.XsHotfixPlugin;
import com.ixmeto.flutter.hotfix.utils.*;
import com.tencent.tinker.bsdiff.BSDiff;
import io.flutter.app.FlutterApplication;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.io.*;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class XsHotfixTest {
    /**
     * BASE and FIXED differ only in "orders v1/v2", so a bsdiff between them is a real diff patch
     * and their MD5s differ.
     */
    private static final byte[] BASE = "libapp.so: home v1, orders v1, pay v1".getBytes();
    private static final byte[] FIXED = "libapp.so: home v1, orders v2, pay v1".getBytes();
    /**
     * Messages the engine sent to Dart, in arrival order.
     */
    private final List<Object> toDart = new ArrayList<>();
    private final FlutterApplication app = (FlutterApplication) RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private FlutterEngine engine;

    @Before
    public void installApp() throws Exception {
        backend = new BackendServer(Files.createTempDirectory("backend").toFile()).start();
        PatchRoutes.install(backend);
        new File(backend.root, "patch").mkdirs();
        File libs = new File(app.getDataDir(), "lib");
        libs.mkdirs();
        Files.write(new File(libs, "libapp.so").toPath(), BASE);
        // Points the app's nativeLibraryDir at the temporary lib directory, so the library sees
        // BASE as the installed libapp.so and reports md5(BASE) as baseVersion.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir = libs.getPath();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void channelCommands() throws Exception {
        start();
        // No patch has been installed, so the version is an empty string.
        assertEquals("", send("getPatchVersion"));
        send("switchUAT");
        // switchUAT sets BASE_URL to UAT_URL and stores a non-release environment; switchRelease
        // below does the reverse.
        assertEquals(List.of(ConstantsKt.UAT_URL, false), List.of(ConstantsKt.getBASE_URL(), SpUtil.INSTANCE.isReleaseEnv(app)));
        send("switchRelease");
        assertEquals(List.of(ConstantsKt.RELEASE_URL, true), List.of(ConstantsKt.getBASE_URL(), SpUtil.INSTANCE.isReleaseEnv(app)));
        // The switches changed the global URL, so it is pointed back at the local server before
        // the check.
        ConstantsKt.setBASE_URL(backend.url());
        checkOnDartMessage();
        String check = requests("/api/patch/check").get(0);
        // The check request carries the base library's MD5 and, under "extra", the map that Dart
        // sent.
        assertTrue(check, check.contains("\"baseVersion\":\"" + md5(BASE) + "\"") && check.contains("\"extra\":{\"userId\":\"u1\"}"));
    }

    @Test
    public void checkDownloadAndInstallDiffPatch() throws Exception {
        // Patch 7 is a bsdiff from BASE to FIXED with strategy 2, which makes the install be
        // announced to Dart along with the desc text.
        patch(7, "diff", "lib/libapp_patch.so", BSDiff.bsdiff(BASE, BASE.length, FIXED, FIXED.length), md5(FIXED), 2);
        start();
        checkOnDartMessage();
        await(() -> !toDart.isEmpty());
        assertEquals(List.of(Map.of("install", "orders fixed", "strategy", 2)), toDart);
        assertEquals("7", send("getPatchVersion"));
        assertEquals(md5(FIXED), SpUtil.INSTANCE.getHotFixLibMD5(app));
        // The installed copy is the patched result stored as lib/libapp.so, not the diff entry's
        // own name.
        assertArrayEquals(FIXED, Files.readAllBytes(new File(SpUtil.INSTANCE.getHotFixPatchPath(app), "lib/libapp.so").toPath()));
    }

    @Test
    public void rejectedPatchesAreDeletedAndReported() throws Exception {
        // A full patch whose declared new MD5 is BASE's while its library is FIXED, so it fails
        // with "md5 not match!".
        patch(4, "full", "lib/libapp.so", FIXED, md5(BASE), 0);
        start();
        checkOnDartMessage();
        // Deleting 4.zip leaves patch 5 as the only one served.
        new File(backend.root, "patch/4.zip").delete();
        // Type "delta" is reported as "null is not legal file!".
        patch(5, "delta", "lib/libapp.so", FIXED, md5(FIXED), 0);
        checkOnDartMessage();
        assertEquals(List.of(List.of(), ""), List.of(toDart, send("getPatchVersion")));
        // Both rejected downloads are gone from the download directory, and neither one changed
        // the version.
        assertEquals(0, new File(XsHotFixStarter.hotFixDownloadDir).list().length);
        // Each rejection is uploaded as its own report, in the order they happened.
        await(() -> requests("/api/patch/upload").size() == 2);
        assertTrue(requests("/api/patch/upload").get(0).contains("doUpgrade() -> md5 not match!"));
        assertTrue(requests("/api/patch/upload").get(1).contains("doUpgrade() -> null is not legal file!"));
    }

    @Test
    public void installedPatchStartsReportsOnceAndStatusMinusOneDropsIt() throws Exception {
        // Strategy 1 installs silently: nothing goes to Dart, and the patch takes effect at the
        // next start.
        patch(5, "full", "lib/libapp.so", FIXED, md5(FIXED), 1);
        start();
        checkOnDartMessage();
        assertEquals(List.of(), toDart);
        String patchDir = SpUtil.INSTANCE.getHotFixPatchPath(app);

        // The second start() is a new process. Its shell args now point the AOT library at the
        // patched copy, and the patch's assets.apk is what the app's assets serve.
        assertEquals("--aot-shared-library-name=" + patchDir + "/lib/libapp.so", String.join(" ", start()));
        assertEquals("patched", new String(app.getAssets().open("flutter_assets/patch.txt").readAllBytes()));
        // The report flag set at install is cleared once the upgrade report has gone out with the
        // new MD5 as currentVersion.
        await(() -> !SpUtil.INSTANCE.getUpgradeReportFlag(app));
        assertTrue(requests("/api/patch/upgrade").get(0).contains("\"currentVersion\":\"" + md5(FIXED) + "\""));

        // With the patch gone from the server, the next check drops the installed patch. Path and
        // MD5 are cleared while the version stays "5", and no second upgrade report is sent.
        new File(backend.root, "patch/5.zip").delete();
        checkOnDartMessage();
        assertEquals(1, requests("/api/patch/upgrade").size());
        assertEquals(List.of("", "", "5"), List.of(SpUtil.INSTANCE.getHotFixPatchPath(app), SpUtil.INSTANCE.getHotFixLibMD5(app), send("getPatchVersion")));
    }

    @Test
    public void daemonServiceChecksOnAlarmAndNetwork() throws Exception {
        start();
        checkOnDartMessage();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Each check arms an alarm about 5 minutes ahead; the 1-second tolerance absorbs the time
        // the check itself took.
        assertEquals(5 * 60 * 1000L, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        // The alarm's saved intent is used to start DaemonService the way the alarm would.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        checkDone(() -> Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 1));
        assertEquals(1, requests("/api/patch/check").size()); // not forced: at most once in 5 minutes

        set(PatchChecker.class, "lastCheckTime", System.currentTimeMillis() - 5 * 60 * 1000L - 1);
        // Moving lastCheckTime just over 5 minutes back lets this alarm-started service get past
        // the throttle, giving the second check request.
        checkDone(() -> Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 2));
        // A network becoming available checks even though the last check was moments ago, giving
        // the third request.
        checkDone(() -> shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()
                .forEach(callback -> callback.onAvailable(ShadowNetwork.newInstance(1))));
        assertEquals(3, requests("/api/patch/check").size());
    }

    @Test
    public void foregroundRunsCheckAndFirstStartsDaemon() throws Exception {
        start();
        checkOnDartMessage();
        ActivityController<FlutterActivity> activity = Robolectric.buildActivity(FlutterActivity.class);
        // The first time the app comes to the foreground it starts DaemonService and runs a check.
        checkDone(activity::setup);
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        activity.pause().stop();
        // Coming back to the foreground runs another check (3 in all with the Dart one) but starts
        // no service again.
        checkDone(activity::start);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(3, requests("/api/patch/check").size());
    }

    @Test
    public void loggerWritesRotatesAndUploads() throws Exception {
        start();
        File log0 = new File(app.getFilesDir(), "hotfix/logger/log_0.txt");
        File log1 = new File(log0.getParentFile(), "log_1.txt");
        Logger.w("Test", "first line", false);
        await(() -> read(log0).contains("XsHotfix@Test: first line"));
        // A 1 MiB log_0 makes the next write rotate: the line lands in log_1 and log_0 is removed.
        Files.write(log0.toPath(), new byte[1024 * 1024]);
        Logger.w("Test", "after rotation", false);
        await(() -> read(log1).contains("after rotation") && !log0.exists());
        // After rotation, further writes keep going to log_1 and log_0 is not recreated.
        Logger.w("Test", "next line", false);
        await(() -> read(log1).contains("next line") && !log0.exists());

        // The true flag makes the logger upload; the multipart body carries the log under logFile,
        // with a versionName field.
        Logger.e("Test", "upload me", true);
        await(() -> requests("/api/patch/upload").size() == 1 && !log0.exists());
        String upload = requests("/api/patch/upload").get(0);
        assertTrue(upload, upload.contains("name=\"logFile\"") && upload.contains("upload me") && upload.contains("name=\"versionName\""));
    }

    /** A new process: the hot fix's process-wide state as it starts, then the app's start-up and engine. */
    private String[] start() throws Exception {
        set(XsHotFixStarter.class, "initialized", false);
        set(XsHotFixEngine.class, "isReady", false);
        set(XsHotFixEngine.class, "isPatchRunning", false);
        set(XsHotFixEngine.class, "isNeedStartDaemon", true);
        set(PatchChecker.class, "lastCheckTime", 0L);
        // Extra info is cleared so each simulated process starts without user data;
        // checkOnDartMessage supplies it again.
        XsHotfixPlugin.Companion.setExtraInfo(null);
        XsHotfix.INSTANCE.init(app);
        set(UpgradeReporter.class, "waitReport", SpUtil.INSTANCE.getUpgradeReportFlag(app));
        ConstantsKt.setBASE_URL(backend.url());
        FlutterShellArgs args = new FlutterShellArgs(new String[0]);
        // When a patch is installed, the hook adds the patched library's path to these args; the
        // returned array exposes what was added.
        XsHotfix.INSTANCE.hookFlutterShellArgs(args);
        engine = new FlutterEngine(app);
        // The listener is set before the plugins register, so messages sent during start-up are
        // caught too.
        engine.getDartExecutor().setDartListener((channel, message) -> toDart.add(message));
        GeneratedPluginRegistrant.registerWith(engine);
        return args.toArray();
    }

    private Object send(Object message) {
        // On "xs_hotfix" a string message is a command whose reply is returned here, while a map
        // starts a check.
        return engine.getDartExecutor().sendFromDart("xs_hotfix", message).reply;
    }

    private void checkOnDartMessage() throws Exception {
        // The map is what reappears as "extra" in the check request.
        checkDone(() -> send(new HashMap<>(Map.of("userId", "u1"))));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** Runs the action and waits until a check has ended: each check re-arms the 5-minute alarm last. */
    private void checkDone(Runnable action) throws Exception {
        // The alarm is replaced at the end of each check, so a different alarm object means the
        // check triggered by the action has finished.
        ShadowAlarmManager.ScheduledAlarm before = alarms().peekNextScheduledAlarm();
        action.run();
        await(() -> alarms().peekNextScheduledAlarm() != before);
    }

    /** Served as patch/<code>.zip: so_meta.txt, the library entry and an assets.apk. */
    private void patch(int code, String type, String entry, byte[] content, String newMd5, int strategy) throws Exception {
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        try (ZipOutputStream assets = new ZipOutputStream(apk)) {
            assets.putNextEntry(new ZipEntry("assets/flutter_assets/patch.txt"));
            assets.write("patched".getBytes());
        }
        // One meta line with, in order: patch type, ABI, the base library's MD5, the MD5 of the
        // entry as shipped, and the MD5 the caller declares for the result.
        String meta = type + ",armeabi-v7a," + md5(BASE) + "," + md5(content) + "," + newMd5 + "\n";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(backend.root, "patch/" + code + ".zip")))) {
            for (Map.Entry<String, byte[]> e : Map.of("so_meta.txt", meta.getBytes(), entry, content, "assets.apk", apk.toByteArray()).entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        // silentUpgrade selects the install strategy, and desc is the text Dart receives with a
        // strategy-2 install.
        Files.write(new File(backend.root, "patch/" + code + ".properties").toPath(), ("silentUpgrade=" + strategy + "\ndesc=orders fixed").getBytes());
    }

    private List<String> requests(String path) {
        // Copies the list before filtering, because the server can record requests while a test is
        // polling.
        return new ArrayList<>(backend.requests).stream().filter(r -> r.path.equals(path)).map(BackendServer.Request::text).collect(Collectors.toList());
    }

    private static String md5(byte[] bytes) throws Exception {
        // %032x keeps leading zeros, so every digest is 32 lowercase hex characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // A file that does not exist yet reads as empty, so await simply keeps polling.
            return "";
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The null target means only static fields can be set this way.
        field.set(null, value);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of 100ms looper time plus 25ms of real sleep for background
        // threads. That is about 10 real seconds and 40 simulated seconds before the final
        // assertion fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
