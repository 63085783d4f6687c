package com.ixmeto.flutter.hotfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import backend.BackendServer;
import backend.PatchRoutes;
import com.ixmeto.flutter.hotfix.internal.DaemonService;
import com.ixmeto.flutter.hotfix.internal.XsHotFixEngine;
import com.ixmeto.flutter.hotfix.internal.XsHotFixStarter;
import com.ixmeto.flutter.hotfix.internal.check.PatchChecker;
import com.ixmeto.flutter.hotfix.internal.report.UpgradeReporter;
import com.ixmeto.flutter.hotfix.plugin.XsHotfixPlugin;
import com.ixmeto.flutter.hotfix.utils.ConstantsKt;
import com.ixmeto.flutter.hotfix.utils.Logger;
import com.ixmeto.flutter.hotfix.utils.MD5;
import com.ixmeto.flutter.hotfix.utils.SpUtil;
import com.tencent.tinker.bsdiff.BSDiff;
import io.flutter.app.FlutterApplication;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class XsHotfixTest {
    private static final byte[] BASE = "libapp.so 1.0.0: home v1, orders v1, pay v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] FIXED = "libapp.so 1.0.0: home v1, orders v2, pay v1".getBytes(StandardCharsets.UTF_8);
    private final List<Object> toDart = new ArrayList<>();
    private FlutterApplication app;
    private BackendServer backend;
    private FlutterEngine engine;

    @Before
    public void installApp() throws Exception {
        app = (FlutterApplication) RuntimeEnvironment.getApplication();
        backend = new BackendServer(Files.createTempDirectory("backend").toFile()).start();
        PatchRoutes.install(backend);
        new File(backend.root, "patch").mkdirs();
        File libs = new File(app.getDataDir(), "lib");
        libs.mkdirs();
        Files.write(new File(libs, "libapp.so").toPath(), BASE);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir = libs.getPath();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void channelCommands() throws Exception {
        start();
        assertEquals("", send("getPatchVersion"));
        send("switchUAT");
        assertEquals(ConstantsKt.UAT_URL, ConstantsKt.getBASE_URL());
        assertFalse(SpUtil.INSTANCE.isReleaseEnv(app));
        send("switchRelease");
        assertEquals(ConstantsKt.RELEASE_URL, ConstantsKt.getBASE_URL());
        assertTrue(SpUtil.INSTANCE.isReleaseEnv(app));

        ConstantsKt.setBASE_URL(backend.url());
        checkOnDartMessage();
        String check = requests("/api/patch/check").get(0);
        assertTrue(check, check.contains("\"baseVersion\":\"" + md5(BASE) + "\"") && check.contains("\"extra\":{\"userId\":\"u1\"}"));
    }

    @Test
    public void checkDownloadAndInstallDiffPatch() throws Exception {
        patch(7, "diff", "lib/libapp_patch.so", BSDiff.bsdiff(BASE, BASE.length, FIXED, FIXED.length), md5(FIXED), 2);
        start();
        checkOnDartMessage();
        await(() -> !toDart.isEmpty());
        assertEquals(Map.of("install", "orders fixed", "strategy", 2), toDart.get(0));
        assertEquals("7", send("getPatchVersion"));
        assertEquals(md5(FIXED), SpUtil.INSTANCE.getHotFixLibMD5(app));
        assertArrayEquals(FIXED, Files.readAllBytes(new File(SpUtil.INSTANCE.getHotFixPatchPath(app), "lib/libapp.so").toPath()));
    }

    @Test
    public void rejectedPatchesAreNotInstalled() throws Exception {
        patch(4, "full", "lib/libapp.so", FIXED, md5(BASE), 0);
        start();
        checkOnDartMessage();
        new File(backend.root, "patch/4.zip").delete();
        patch(5, "delta", "lib/libapp.so", FIXED, md5(FIXED), 0);
        checkOnDartMessage();
        assertEquals(List.of(), toDart);
        assertEquals("", send("getPatchVersion"));
        assertEquals(List.of(), List.of(new File(XsHotFixStarter.hotFixDownloadDir).list()));
        await(() -> requests("/api/patch/upload").size() == 2);
        assertTrue(requests("/api/patch/upload").get(0).contains("doUpgrade() -> md5 not match!"));
        assertTrue(requests("/api/patch/upload").get(1).contains("doUpgrade() -> null is not legal file!"));
    }

    @Test
    public void startWithInstalledPatchReportsOnceAndStatusMinusOneDropsIt() throws Exception {
        patch(5, "full", "lib/libapp.so", FIXED, md5(FIXED), 1);
        start();
        checkOnDartMessage();
        assertEquals(List.of(), toDart);
        String patchDir = SpUtil.INSTANCE.getHotFixPatchPath(app);

        String[] args = start();
        assertEquals("--aot-shared-library-name=" + patchDir + "/lib/libapp.so", String.join(" ", args));
        assertEquals("patched", new String(app.getAssets().open("flutter_assets/patch.txt").readAllBytes()));
        await(() -> !SpUtil.INSTANCE.getUpgradeReportFlag(app));
        assertTrue(requests("/api/patch/upgrade").get(0).contains("\"currentVersion\":\"" + md5(FIXED) + "\""));

        new File(backend.root, "patch/5.zip").delete();
        checkOnDartMessage();
        assertEquals(1, requests("/api/patch/upgrade").size());
        assertEquals("", SpUtil.INSTANCE.getHotFixPatchPath(app));
        assertEquals("", SpUtil.INSTANCE.getHotFixLibMD5(app));
        assertEquals("5", send("getPatchVersion"));
    }

    @Test
    public void daemonServiceChecksOnAlarmAndNetwork() throws Exception {
        start();
        checkOnDartMessage();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000L, alarm.triggerAtTime - android.os.SystemClock.elapsedRealtime(), 1000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 1);
        await(() -> alarms.peekNextScheduledAlarm() != alarm);
        assertEquals(1, requests("/api/patch/check").size());

        set(PatchChecker.class, "lastCheckTime", System.currentTimeMillis() - 5 * 60 * 1000L - 1);
        checkDone(() -> Robolectric.buildService(DaemonService.class, intent).create().startCommand(0, 2));
        assertEquals(2, requests("/api/patch/check").size());
        checkDone(() -> shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()
                .forEach(callback -> callback.onAvailable(ShadowNetwork.newInstance(1))));
        assertEquals(3, requests("/api/patch/check").size());
    }

    @Test
    public void foregroundRunsCheckAndFirstStartsDaemon() throws Exception {
        start();
        checkOnDartMessage();
        ActivityController<FlutterActivity> activity = Robolectric.buildActivity(FlutterActivity.class);
        checkDone(activity::setup);
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        activity.pause().stop();
        checkDone(() -> activity.start());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(3, requests("/api/patch/check").size());
    }

    @Test
    public void loggerWritesRotatesAndUploads() throws Exception {
        start();
        File log0 = new File(app.getFilesDir(), "hotfix/logger/log_0.txt");
        Logger.w("Test", "first line", false);
        await(() -> read(log0).contains("XsHotfix@Test: first line"));
        Files.write(log0.toPath(), new byte[1024 * 1024]);
        Logger.w("Test", "after rotation", false);
        File log1 = new File(log0.getParentFile(), "log_1.txt");
        await(() -> read(log1).contains("after rotation") && !log0.exists());

        Logger.e("Test", "upload me", true);
        await(() -> requests("/api/patch/upload").size() == 1);
        String upload = requests("/api/patch/upload").get(0);
        assertTrue(upload, upload.contains("name=\"logFile\"") && upload.contains("upload me") && upload.contains("name=\"versionName\""));
        await(() -> !log0.exists());
    }

    /** A new process: the hot fix's process-wide state as it starts, then the app's start-up and engine. */
    private String[] start() throws Exception {
        set(XsHotFixStarter.class, "initialized", false);
        set(XsHotFixEngine.class, "isReady", false);
        set(XsHotFixEngine.class, "isPatchRunning", false);
        set(XsHotFixEngine.class, "isNeedStartDaemon", true);
        set(PatchChecker.class, "lastCheckTime", 0L);
        XsHotfixPlugin.Companion.setExtraInfo(null);
        XsHotfix.INSTANCE.init(app);
        set(UpgradeReporter.class, "waitReport", SpUtil.INSTANCE.getUpgradeReportFlag(app));
        ConstantsKt.setBASE_URL(backend.url());
        FlutterShellArgs args = new FlutterShellArgs(new String[0]);
        XsHotfix.INSTANCE.hookFlutterShellArgs(args);
        engine = new FlutterEngine(app);
        engine.getDartExecutor().setDartListener((channel, message) -> toDart.add(message));
        GeneratedPluginRegistrant.registerWith(engine);
        return args.toArray();
    }

    private Object send(Object message) {
        return engine.getDartExecutor().sendFromDart("xs_hotfix", message).reply;
    }

    private void checkOnDartMessage() throws Exception {
        checkDone(() -> send(new HashMap<>(Map.of("userId", "u1"))));
    }

    /** Runs the action and waits until a check has ended: each check re-arms the 5-minute alarm last. */
    private void checkDone(Runnable action) throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm before = alarms.peekNextScheduledAlarm();
        action.run();
        await(() -> alarms.peekNextScheduledAlarm() != before);
    }

    private void patch(int code, String type, String entry, byte[] content, String newMd5, int strategy) throws Exception {
        File zip = new File(backend.root, "patch/" + code + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("so_meta.txt"));
            out.write((type + ",armeabi-v7a," + md5(BASE) + "," + md5(content) + "," + newMd5 + "\n").getBytes());
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
            out.putNextEntry(new ZipEntry("assets.apk"));
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            try (ZipOutputStream assets = new ZipOutputStream(apk)) {
                assets.putNextEntry(new ZipEntry("assets/flutter_assets/patch.txt"));
                assets.write("patched".getBytes());
            }
            out.write(apk.toByteArray());
        }
        Files.write(new File(backend.root, "patch/" + code + ".properties").toPath(),
                ("silentUpgrade=" + strategy + "\ndesc=orders fixed\n").getBytes());
    }

    private List<String> requests(String path) {
        return new ArrayList<>(backend.requests).stream().filter(r -> r.path.equals(path))
                .map(BackendServer.Request::text).collect(Collectors.toList());
    }

    private static String md5(byte[] bytes) throws Exception {
        File file = File.createTempFile("md5", null);
        Files.write(file.toPath(), bytes);
        return MD5.INSTANCE.getMD5(file);
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
