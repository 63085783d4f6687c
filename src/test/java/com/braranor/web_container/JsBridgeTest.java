package com.braranor.web_container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import backend.BackendServer;
import backend.UploadRoutes;
import com.blankj.utilcode.util.Utils;
import com.braranor.web_container.delegate.JsCallJavaDelegate;
import com.braranor.web_container.page.NativeWebViewActivity;
import com.idlefish.flutterboost.containers.BoostFlutterActivity;
import com.ixmeto.filepicker.FilePickerActivity;
import com.ixmeto.offline.web_container.WebContainerPlugin;
import com.ixmeto.offline.web_container.common.JumpType;
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus;
import com.tencent.smtt.sdk.WebViewClient;
import example.WebPageShadow;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The JS bridge as a page uses it: messages posted by the page's script, and what the page is sent back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPageShadow.class)
public class JsBridgeTest {
    private static final String ROUTER = "xs.flutter.plugin/web_container_page_router";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final FlutterEngine engine = new FlutterEngine(app);
    private BackendServer backend;
    private ActivityController<FlutterActivity> root;
    private ActivityController<? extends Activity> top;
    private final HandlerThread bridgeThread = new HandlerThread("JavaBridge"); // WebView's bridge thread
    private int id;

    @Before
    public void setUp() throws Exception {
        // A new app process: utilcode is handed the app (as its provider does) and counts started screens from 0.
        Utils.init(app);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl"), "INSTANCE"), "mForegroundCount", 0);
        ReflectionHelpers.setStaticField(JumpType.class, "lastOpenNativeTime", 0L);
        bridgeThread.start();
        backend = new BackendServer(folder.getRoot()).start();
        UploadRoutes.install(backend);
        GeneratedPluginRegistrant.registerWith(engine);
        WebContainerPlugin.Companion.initFlutterBoost();
        root = Robolectric.buildActivity(FlutterActivity.class).setup();
        call("xs.flutter.plugin/web_container_config", "setApiEnv", map("env", 2));
        call(ROUTER, "openPage", map("url", "https://h5.example/a.html", "style", 0));
        create(NativeWebViewActivity.class);
    }

    @After
    public void tearDown() {
        backend.stop();
        bridgeThread.quit();
    }

    @Test
    public void storage() throws Exception {
        js("saveValue", "{'domain':'d','key':'s','value':'abc'}");
        assertTrue(js("saveValue", "{'domain':'d','key':'o','value':{'a':1}}").contains("status:true, args:{}"));
        assertTrue(js("getValue", "{'domain':'d','key':'s'}").contains("args:{value:'abc'}"));
        assertTrue(js("getValueSupportObject", "{'domain':'d','key':'o'}").contains("args:{value:{\"a\":1}}"));
        assertTrue(js("getValueSupportObject", "{'domain':'d','key':'s'}").contains("args:{value:'abc'}"));
        assertTrue(js("removeValueFor", "{'domain':'d','key':'s'}").contains("args:{value:'abc'}"));
        js("clearDomain", "{'domain':'d'}");
        assertTrue(js("getValue", "{'domain':'d','key':'o'}").contains("args:{value:''}"));
        File saved = new File(field(js("saveData", "{'data':'1,2,255'}"), "path"));
        assertTrue(saved.getName().endsWith("_default.png"));
        assertEquals("[1, 2, -1]", java.util.Arrays.toString(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void clipboard() throws Exception {
        assertTrue(js("saveClipboardContent", "{'content':'订单 42'}").contains("args:{\"content\":\"订单 42\"}"));
        assertEquals("订单 42", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        assertTrue(js("getClipboardContent", "{}").contains("args:{\"content\":\"订单 42\"}"));
    }

    @Test
    public void navigation() throws Exception {
        ActivityController<? extends Activity> first = top;
        js("pushPage", "{'url':'https://h5.example/b.html'}");
        assertEquals("https://h5.example/b.html", create(NativeWebViewActivity.class).get().url);
        js("popBackTo", "{'url':'https://h5.example/a.html'}");
        assertTrue(top.get().isFinishing());
        assertFalse(first.get().isFinishing());
        top = first;
        call("xs.flutter.plugin/web_container", "registerPageBuilders", map("key", "order/detail"));
        js("pushPage", "{'url':'flutter://order/detail?id=42'}");
        assertEquals(BoostFlutterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A blocked back press goes to the page, under the id of the block request.
        post("shouldBlockPopGesture", "{'isBlock':true}");
        assertTrue(js("triggerBackPressed", "{}").contains("callbackJs({id:" + (id - 1) + ", status:true, args:{}})"));
        assertFalse(top.get().isFinishing());
        js("reloadPage", "{}");
        assertEquals(1, shadow().getReloadInvocations());
        js("replaceCurrent", "{'url':'flutter://order/list?tab=2'}");
        assertTrue(top.get().isFinishing());
        assertEquals(map("path", "order/list", "paramMap", map("tab", "2")), ((List<?>) call(ROUTER, "getToOpenUrl", null)).get(0));
        call(ROUTER, "openPage", map("url", "https://h5.example/c.html", "style", 0));
        create(NativeWebViewActivity.class);
        js("popRoot", "{}");
        assertTrue(top.get().isFinishing() && first.get().isFinishing());
        assertFalse(root.get().isFinishing());
    }

    @Test
    public void pageUi() throws Exception {
        js("setPageTitle", "{'title':'订单'}");
        assertEquals("订单", this.<TextView>view(R.id.tv_title_mid).getText().toString());
        js("setTailingAction", "{'title':'分享'}");
        TextView right = view(R.id.tv_right);
        assertEquals("分享", right.getText().toString());
        int mark = shadow().scripts.size();
        right.performClick();
        assertEquals("XSBridge.Core.callbackJs({id:" + id + ", status:true, args:{}})", shadow().scripts.get(mark));
        js("setPageStyle", "{'type':'1'}");
        assertEquals(View.VISIBLE, view(R.id.include_title_bar_mini).getVisibility());
        assertEquals(View.GONE, view(R.id.include_title_bar).getVisibility());
        assertTrue(js("getStatusBarHeight", "{}").matches("(?s).*args:\\{height:\\d+}.*"));
    }

    @Test
    public void deviceAndApp() throws Exception {
        assertTrue(js("getDeviceInfo", "{}").contains("\"systemName\":\"android\",\"model\":\"" + android.os.Build.MODEL + "\""));
        assertTrue(js("getAppInfo", "{}").contains("args:{version:\""));
        List<String> host = new ArrayList<>();
        JsCallJavaDelegate.Companion.initSpecialActions((JsCallJavaDelegate.NativeSpecialAction) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{JsCallJavaDelegate.NativeSpecialAction.class}, (proxy, method, args) -> {
                    host.add(method.getName() + (args == null ? "" : " " + args[0]));
                    return method.getName().equals("getUserInfo") ? map("userId", "u1") : null;
                }));
        assertTrue(js("getUserInfo", "{}").contains("args:{\"userId\":\"u1\"}"));
        js("callAppUpdate", "{'force':true}");
        assertEquals("[getUserInfo, callAppUpdate {\"force\":true}]", host.toString());
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(28.2);
        fix.setLongitude(112.94);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        assertTrue(js("getLocation", "{}").contains("args:{\"longitude\":\"112.94\",\"latitude\":\"28.2\"}"));
    }

    @Test
    public void filesAndNetwork() throws Exception {
        Files.write(folder.newFile("notes.txt").toPath(), "{\"n\":1}".getBytes(StandardCharsets.UTF_8));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a text file is no image
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        File downloaded = new File(field(js("download", "{'url':'" + backend.url() + "notes.txt'}"), "result"));
        assertEquals("{\"n\":1}", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        assertTrue(js("saveExcel", "{'url':'" + backend.url() + "notes.txt'}").contains("status:true, args:{\"path\":\"" + downloaded));
        assertTrue(js("saveExcel", "{'url':'" + backend.url() + "none.xlsx'}").contains("status:false, args:{\"path\":\"\"}"));
        assertTrue(js("sendRequest", "{'url':'" + backend.url() + "notes.txt','method':'GET','header':{}}").contains("status:true, args:{\"n\":1}"));
        assertTrue(js("sendRequest", "{'url':'" + backend.url() + "upload','method':'POST','header':{}}").contains("status:false, args:{\"code\":400"));
        String upload = "{'url':'" + backend.url() + "%s','path':'" + downloaded + "','params':{'objectName':'docs'},"
                + "'header':{'Authorization':'t','deviceId':'d','appVersion':'1'}}";
        assertTrue(js("upload", String.format(upload, "upload")).contains("status:true, args:{\"url\":\"" + backend.url()
                + "uploads/docs/notes.txt\",\"fileName\":\"notes.txt\",\"size\":7}"));
        assertTrue(js("upload", String.format(upload, "elsewhere")).contains("status:false, args:{msg:\"ok\"}"));
        // The file picker: into ume/download, the file of the asked extension picked.
        post("selectLocalFile", "{'fileExtension':'txt'}");
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals("*/txt", pick.getType());
        ActivityController<FilePickerActivity> picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup();
        for (String name : new String[]{"ume/", "download/", "notes.txt"}) {
            ListView list = (ListView) ((android.view.ViewGroup) picker.get().findViewById(android.R.id.content)).getChildAt(0);
            int at = 0;
            while (!list.getItemAtPosition(at).equals(name)) at++;
            list.performItemClick(null, at, at);
        }
        assertTrue(picker.get().isFinishing());
        int mark = shadow().scripts.size();
        shadowOf(top.get()).receiveResult(pick, Activity.RESULT_OK, null);
        idle();
        assertEquals("XSBridge.Core.callbackJs({id:" + id + ", status:true, args:{\"path\":\"" + downloaded + "\",\"length\":7}})",
                shadow().scripts.get(mark));
    }

    @Test
    public void externalApps() throws Exception {
        js("makePhoneCall", "{'phoneNo':'10086'}");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getData());
        js("openBrowser", "{'url':'https://h5.example/help'}");
        assertEquals("https://h5.example/help", shadowOf(app).getNextStartedActivity().getDataString());
        js("openApp", "{'packageId':'com.example.shop'}");
        assertEquals("没有安装", toast());
        js("openMapApp", "{'longitude':'112.94','latitude':'28.2'}");
        View list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            rows.add(((android.view.ViewGroup) list).getChildAt(i).findViewById(R.id.text_content));
        }
        assertEquals("[高德地图, 百度地图, 腾讯地图, 取消]", rows.stream().map(TextView::getText).collect(Collectors.toList()).toString());
        rows.get(0).performClick();
        idle();
        assertEquals("没有安装高德地图", toast());
    }

    @Test
    public void events() throws Exception {
        assertTrue(shadow().scripts.contains("window.XSBridge.Core.callJsHandler({\"name\":\"webViewWillAppear\",\"args\":{\"inited\":0}})"));
        LiveDataBus.get().getAliveOwnerChannel("login_state").postValue(1);
        idle();
        LiveDataBus.get().getAliveOwnerChannel("login_state").postValue(0);
        root.pause().stop();
        top.pause().stop();
        top.start().resume();
        idle();
        String sent = String.join("\n", shadow().scripts);
        for (String event : new String[]{"loginNotify\",\"args\":{}", "signOutNotify\",\"args\":{}", "onBack\",\"args\":{\"app\":\"platform\"}",
                "onFront\",\"args\":{\"app\":\"platform\"}", "webViewWillAppear\",\"args\":{\"inited\":1}"}) {
            assertTrue(sent, sent.contains("callJsHandler({\"name\":\"" + event + "})"));
        }
    }

    @Test
    public void webViewBehaviour() throws Exception {
        android.webkit.WebView page = webView();
        assertTrue(page.getSettings().getUserAgentString().endsWith("; env=umeAndroidApp"));
        assertTrue(shadow().getLastLoadedUrl().startsWith("javascript:window.inWebContainer=true;"));
        WebViewClient client = ((NativeWebViewActivity) top.get()).getWebPageFragment().getWebView().getWebViewClient();
        com.tencent.smtt.sdk.WebView x5 = ((NativeWebViewActivity) top.get()).getWebPageFragment().getWebView();
        assertFalse(client.shouldOverrideUrlLoading(x5, "https://webhost.example/in-place"));
        assertTrue(client.shouldOverrideUrlLoading(x5, "https://other.example/next"));
        assertEquals("https://other.example/next", shadow().getLastLoadedUrl());
        View error = ((android.view.ViewGroup) view(R.id.fl_webview_content)).getChildAt(1);
        client.onReceivedError(x5, -2, "net::ERR_NAME_NOT_RESOLVED", "https://other.example/next");
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(1, shadow().getReloadInvocations());
    }

    /** Posts {id, name, args} as the page's script does; returns what the page is sent until the answer to it. */
    private String js(String name, String args) throws Exception {
        int mark = shadow().scripts.size();
        post(name, args);
        List<String> sent = shadow().scripts;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (String.join("\n", sent.subList(mark, sent.size())).contains("id:" + id + ",")) break;
        }
        return String.join("\n", sent.subList(mark, sent.size()));
    }

    /** Posts {id, name, args} into the top page on WebView's bridge thread, as the page's script does. */
    private void post(String name, String args) throws Exception {
        int n = ++id;
        Object bridge = shadowOf(webView()).getJavascriptInterface("XSBridge");
        String message = "{\"id\":" + n + ",\"name\":\"" + name + "\",\"args\":" + args.replace('\'', '"') + "}";
        CountDownLatch posted = new CountDownLatch(1);
        new Handler(bridgeThread.getLooper()).post(() -> {
            try {
                bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, message);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                posted.countDown();
            }
        });
        posted.await();
    }

    private <T extends Activity> ActivityController<T> create(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        top = screen;
        idle();
        return screen;
    }

    private Object call(String channel, String method, Object args) {
        Object reply = engine.getDartExecutor().invokeFromDart(channel, method, args).reply;
        idle();
        return reply;
    }

    private android.webkit.WebView webView() {
        return (android.webkit.WebView) ((NativeWebViewActivity) top.get()).getWebPageFragment().getWebView().getView();
    }

    private WebPageShadow shadow() {
        return Shadow.extract(webView());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int viewId) {
        return (T) top.get().findViewById(viewId);
    }

    private static String field(String script, String name) {
        Matcher m = Pattern.compile(name + "\"?:\"([^\"]*)\"").matcher(script);
        assertTrue(script, m.find());
        return m.group(1).replace("\\/", "/");
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
