/*
 * Drives the web container's JS bridge end to end under Robolectric. Each test posts JSON messages
 * into the top NativeWebViewActivity's XSBridge interface on its own bridge thread, then reads
 * back the scripts that WebPageShadow recorded for that page. setUp builds a fresh world for every
 * test: reset utilcode state, a local BackendServer over a temporary folder, registered plugins
 * and FlutterBoost, a root FlutterActivity, API env 2 and a first page, a.html. After that the
 * Flutter channels and the bridge can be called in any order. The field top tracks the screen the
 * bridge talks to, and id tracks the last message id.
 */
package com.braranor.web_container

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import backend.BackendServer
import backend.UploadRoutes
import com.blankj.utilcode.util.Utils
import com.liulishuo.filedownloader.services.FileDownloadService
import com.braranor.web_container.delegate.JsCallJavaDelegate
import com.braranor.web_container.page.NativeWebViewActivity
import com.idlefish.flutterboost.containers.BoostFlutterActivity
import com.ixmeto.filepicker.FilePickerActivity
import com.ixmeto.offline.web_container.WebContainerPlugin
import com.ixmeto.offline.web_container.common.JumpType
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import example.WebPageShadow
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.FutureTask
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The JS bridge as pages use it: what a page's script posts through XSBridge, and what the page is sent back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebPageShadow::class])
class JsBridgeTest {
    /**
     * Root of the BackendServer, so a file written here, such as notes.txt, is served at
     * backend.url() plus its name.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * call() reaches the plugins' method channels through this engine's dartExecutor; setUp
     * registers the generated plugins on it.
     */
    private val engine = FlutterEngine(app)
    private val bridgeThread = HandlerThread("JavaBridge") // the WebView's thread for JS interfaces
    private lateinit var backend: BackendServer
    private lateinit var root: ActivityController<FlutterActivity>
    /**
     * next() replaces this with each screen it builds; tests set it back by hand when a page is
     * popped.
     */
    private lateinit var top: ActivityController<out Activity>
    /**
     * post() increments this before use, so a test's first bridge message has id 1, and js() waits
     * for the answer that carries the current value.
     */
    private var id = 0

    @Before
    fun setUp() {
        // A new app process: utilcode gets the app (as its provider does) and counts started screens from 0.
        Utils.init(app)
        val lifecycle = Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl")
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField<Any>(lifecycle, "INSTANCE"), "mForegroundCount", 0)
        // Put back to 0 alongside the lifecycle count, so every test starts from the same value
        // whichever test ran before.
        ReflectionHelpers.setStaticField(JumpType::class.java, "lastOpenNativeTime", 0L)
        // Must run before any post(), which takes this thread's looper.
        bridgeThread.start()
        backend = BackendServer(folder.root).start().also { UploadRoutes.install(it) }
        // Registered before the first call(), so the channels have handlers.
        GeneratedPluginRegistrant.registerWith(engine)
        WebContainerPlugin.initFlutterBoost()
        root = Robolectric.buildActivity(FlutterActivity::class.java).setup()
        call(CONFIG, "setApiEnv", mapOf("env" to 2))
        // Leaves top on a.html, the page that popBackTo returns to and that each test's first js()
        // acts on.
        open("https://h5.example/a.html")
    }

    @After
    fun tearDown() {
        // setUp starts a new server and thread for every test, so both are stopped here.
        backend.stop()
        bridgeThread.quit()
    }

    @Test
    fun storage() {
        // has() searches all the text sent since the post, so only the status and args part needs
        // to match.
        js("saveValue", "{'domain':'d','key':'s','value':'abc'}") has "status:true, args:{}"
        js("saveValue", "{'domain':'d','key':'o','value':{'a':1}}")
        js("getValue", "{'domain':'d','key':'s'}") has "args:{value:'abc'}"
        // An object saved with saveValue comes back as JSON, and a plain string comes back quoted,
        // as getValue gives it.
        js("getValueSupportObject", "{'domain':'d','key':'o'}") has """args:{value:{"a":1}}"""
        js("getValueSupportObject", "{'domain':'d','key':'s'}") has "args:{value:'abc'}"
        js("removeValueFor", "{'domain':'d','key':'s'}") has "args:{value:'abc'}"
        js("clearDomain", "{'domain':'d'}")
        // After clearDomain, a missing key reads as an empty value and not as a failure.
        js("getValue", "{'domain':'d','key':'o'}") has "args:{value:''}"
        // saveData takes comma-separated byte values; field() pulls the written file's path out of
        // the answer.
        val saved = File(field(js("saveData", "{'data':'1,2,255'}"), "path"))
        assertTrue(saved.name.endsWith("_default.png"))
        // The value 255 is stored as the byte 0xFF, which Kotlin's signed Byte shows as -1.
        assertArrayEquals(byteArrayOf(1, 2, -1), saved.readBytes())
    }

    @Test
    fun clipboard() {
        js("saveClipboardContent", "{'content':'订单 42'}") has """args:{"content":"订单 42"}"""
        js("getClipboardContent", "{}") has """args:{"content":"订单 42"}"""
    }

    @Test
    fun navigation() {
        val first = top
        js("pushPage", "{'url':'https://h5.example/b.html'}")
        assertEquals("https://h5.example/b.html", next<NativeWebViewActivity>().url)
        // popBackTo a.html finishes the current top, b.html, but not the first page.
        js("popBackTo", "{'url':'https://h5.example/a.html'}")
        assertTrue(top.get().isFinishing && !first.get().isFinishing)
        // next() had moved top to b.html; no screen is built after the pop, so top is set back by
        // hand.
        top = first
        call(PLUGIN, "registerPageBuilders", mapOf("key" to "order/detail"))
        js("pushPage", "{'url':'flutter://order/detail?id=42'}")
        assertEquals(BoostFlutterActivity::class.java.name, started().component!!.className)
        // While blocked, a back press goes to the page under the id of the block request.
        post("shouldBlockPopGesture", "{'isBlock':true}")
        // Messages so far are pushPage 1, popBackTo 2, pushPage 3, block 4 and triggerBackPressed
        // 5, so id - 1 expects the answer under id 4.
        js("triggerBackPressed", "{}") has "callbackJs({id:${id - 1}, status:true, args:{}})"
        assertFalse(top.get().isFinishing)
        js("reloadPage", "{}")
        assertEquals(1, page().reloadInvocations)
        // replaceCurrent finishes the page and queues the route for Flutter; getToOpenUrl returns
        // it with the query split into string values, so tab=2 gives "2".
        js("replaceCurrent", "{'url':'flutter://order/list?tab=2'}")
        assertTrue(top.get().isFinishing)
        assertEquals(listOf(mapOf("path" to "order/list", "paramMap" to mapOf("tab" to "2"))), call(ROUTER, "getToOpenUrl"))
        // a.html is finishing, so a fresh page is opened for popRoot, which must finish it and
        // leave the root FlutterActivity running.
        open("https://h5.example/c.html")
        js("popRoot", "{}")
        assertTrue(top.get().isFinishing && !root.get().isFinishing)
    }

    @Test
    fun pageUi() {
        js("setPageTitle", "{'title':'订单'}") has "status:true, args:{}"
        assertEquals("订单", view<TextView>(R.id.tv_title_mid).text.toString())
        js("setTailingAction", "{'title':'分享'}")
        val right = view<TextView>(R.id.tv_right)
        assertEquals("分享", right.text.toString())
        // Scripts sent before the click are skipped, so the one at mark is what the click sent.
        val mark = page().scripts.size
        right.performClick()
        // The click answers the setTailingAction request, message 2, and no message was posted
        // since, so id still holds it.
        assertEquals("XSBridge.Core.callbackJs({id:$id, status:true, args:{}})", page().scripts[mark])
        js("setPageStyle", "{'type':'1'}")
        assertEquals(View.VISIBLE, view<View>(R.id.include_title_bar_mini).visibility)
        assertEquals(View.GONE, view<View>(R.id.include_title_bar).visibility)
        // Only the shape is checked, because the height depends on the device.
        assertTrue(js("getStatusBarHeight", "{}").contains(Regex("args:\\{height:\\d+}")))
    }

    @Test
    fun deviceAndApp() {
        js("getDeviceInfo", "{}") has """"systemName":"android","model":"${Build.MODEL}""""
        val host = ArrayList<String>()
        // The Proxy logs every call as its name plus its arguments, each preceded by a space.
        // Proxy passes null args for no-argument methods, so those are logged by name alone. Only
        // getUserInfo returns a value.
        JsCallJavaDelegate.initSpecialActions(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(JsCallJavaDelegate.NativeSpecialAction::class.java)) { _, method, args ->
            host += method.name + (args?.joinToString(" ", " ") ?: "")
            if (method.name == "getUserInfo") mapOf("userId" to "u1") else null
        } as JsCallJavaDelegate.NativeSpecialAction)
        js("getUserInfo", "{}") has """args:{"userId":"u1"}"""
        js("callAppUpdate", "{'force':true}")
        // getUserInfo reached the host action without arguments; callAppUpdate got one argument
        // whose text is the page's args.
        assertEquals(listOf("getUserInfo", """callAppUpdate {"force":true}"""), host)
        // The permissions are granted and a GPS fix is set on the shadowed LocationManager, so
        // getLocation has a position to report.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 28.2; longitude = 112.94 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        js("getLocation", "{}") has """args:{"longitude":"112.94","latitude":"28.2"}"""
    }

    @Test
    fun filesAndNetwork() {
        // The text is 7 characters long, which is the size and length the upload and picker
        // answers expect.
        File(folder.root, "notes.txt").writeText("""{"n":1}""")
        ShadowBitmapFactory.setAllowInvalidImageData(false) // a text file is no image
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val url = backend.url()
        val file = File(field(js("download", "{'url':'${url}notes.txt'}"), "result"))
        assertEquals("""{"n":1}""", file.readText())
        // saveExcel on the same URL answers with the same local path; a URL the backend lacks
        // gives status false and an empty path.
        js("saveExcel", "{'url':'${url}notes.txt'}") has """status:true, args:{"path":"$file"}"""
        js("saveExcel", "{'url':'${url}none.xlsx'}") has """status:false, args:{"path":""}"""
        // A GET's JSON body is returned as args; a POST to upload with no file gets status false
        // and code 400.
        js("sendRequest", "{'url':'${url}notes.txt','method':'GET','header':{}}") has """status:true, args:{"n":1}"""
        js("sendRequest", "{'url':'${url}upload','method':'POST','header':{}}") has """status:false, args:{"code":400"""
        // The string is left open after the base URL, so each call appends its route and then '}
        // to close it; for example, "upload'}" posts to url + upload.
        val upload = "{'path':'$file','params':{'objectName':'docs'},'header':{'Authorization':'t','deviceId':'d','appVersion':'1'},'url':'$url"
        js("upload", "${upload}upload'}") has """status:true, args:{"url":"${url}uploads/docs/notes.txt","fileName":"notes.txt","size":7}"""
        // Posting to elsewhere instead gives status false, with msg "ok" in the answer.
        js("upload", "${upload}elsewhere'}") has """status:false, args:{msg:"ok"}"""
        // A local file opens in the system's viewer for it.
        install("viewer", IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("file"); addDataType("*/*") })
        js("previewFile", "{'url':'file://$file'}")
        assertEquals(Uri.fromFile(file), started().data)
        // A remote file is fetched by the file downloader's service first (bound as Android runs it).
        val downloads = FileDownloadService.SeparateProcessService::class.java
        // bindService receives the binder that onBind returns from a service built here, so the
        // downloader connects in-process.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, downloads),
            Robolectric.buildService(downloads).create().get().onBind(Intent(app, downloads)))
        js("previewFile", "{'url':'${url}notes.txt'}")
        var viewed: Intent? = null
        // Up to 101 rounds of idle, check and 50 ms sleep, about five seconds, until the viewer
        // intent appears.
        for (i in 0..100) { idle(); viewed = started(); if (viewed != null) break; Thread.sleep(50) }
        assertEquals("{\"n\":1}", File(viewed!!.data!!.path!!).readText())
        // The file picker, through ume/ and download/ to the one file of the asked extension there.
        File(file.parentFile, "photo.png").writeText("")
        // post() is used rather than js(), because the answer only comes after a file is picked.
        post("selectLocalFile", "{'fileExtension':'txt'}")
        val pick = started()
        val picker = Robolectric.buildActivity(FilePickerActivity::class.java, pick).setup().get()
        for (name in listOf("ume/", "download/", "notes.txt")) {
            // The list is looked up again on each step, since each click changes what is shown.
            val list = picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
            if (name == "notes.txt") assertEquals(1, list.count)
            val at = (0 until list.count).first { list.getItemAtPosition(it) == name }
            list.performItemClick(null, at, 0)
        }
        assertTrue(picker.isFinishing)
        val mark = page().scripts.size
        // The page screen gets RESULT_OK with no data, and then answers selectLocalFile with the
        // picked file's path and a length of 7.
        shadowOf(top.get()).receiveResult(pick, Activity.RESULT_OK, null)
        idle()
        assertEquals("""XSBridge.Core.callbackJs({id:$id, status:true, args:{"path":"$file","length":7}})""", page().scripts[mark])
    }

    @Test
    fun externalApps() {
        js("makePhoneCall", "{'phoneNo':'10086'}")
        // The intent is ACTION_DIAL with a tel: URI for the number.
        assertEquals("tel:10086", started().apply { assertEquals(Intent.ACTION_DIAL, action) }.dataString)
        js("openBrowser", "{'url':'https://h5.example/help'}")
        assertEquals("https://h5.example/help", started().dataString)
        js("openApp", "{'packageId':'com.example.shop'}")
        assertEquals("没有安装", toast())
        // After a launcher activity for the package is installed, openApp starts it instead of
        // showing the not-installed toast.
        install("com.example.shop", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        js("openApp", "{'packageId':'com.example.shop'}")
        assertEquals("com.example.shop", started().component!!.packageName)
        js("openMapApp", "{'longitude':'112.94','latitude':'28.2'}")
        // The choice of map apps appears in a popup; its RecyclerView is measured and laid out by
        // hand so that its rows get created.
        val list = shadowOf(app).latestPopupWindow.contentView.findViewById<ViewGroup>(R.id.recyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text_content) }
        assertEquals(listOf("高德地图", "百度地图", "腾讯地图", "取消"), rows.map { it.text.toString() })
        rows[0].performClick()
        idle()
        // Choosing the first map app when none is installed ends in a toast that names it.
        assertEquals("没有安装高德地图", toast())
    }

    @Test
    fun events() {
        // LiveData keeps only the last value posted before the main thread runs, so idle() between
        // the two lets loginNotify go out before signOutNotify.
        LiveDataBus.get().getAliveOwnerChannel<Int>("login_state").postValue(1)
        idle()
        LiveDataBus.get().getAliveOwnerChannel<Int>("login_state").postValue(0)
        js("updateKeyboardAutoAdaption", "{'auto':true}") // a page with a title bar then hears of no keyboard
        keyboard(300)
        // With auto adaption off the page is told the height; the keyboard closes at 0 and then
        // opens at 500.
        js("updateKeyboardAutoAdaption", "{'auto':false}")
        keyboard(0)
        keyboard(500)
        // Stopping both screens should send onBack; restarting top should send onFront and
        // webViewWillAppear with inited 1.
        root.pause().stop()
        top.pause().stop()
        top.start().resume()
        idle()
        val sent = page().scripts.joinToString("\n")
        // Each entry runs up to its last args value, and the closing "}})" plus the quote swap
        // complete it; for example, loginNotify','args':{ becomes
        // {"name":"loginNotify","args":{}}).
        for (event in listOf("webViewWillAppear','args':{'inited':0", "loginNotify','args':{", "signOutNotify','args':{",
                "onKeyboardHeightChange','args':{'height':'500','platform':'android','ifUseX5':'false'", "onBack','args':{'app':'platform'",
                "onFront','args':{'app':'platform'", "webViewWillAppear','args':{'inited':1")) {
            sent has "window.XSBridge.Core.callJsHandler({'name':'$event}})".replace('\'', '"')
        }
        // The 300 px keyboard shown while auto adaption was on was not reported.
        assertFalse(sent, sent.contains("'height':'300'".replace('\'', '"')))
    }

    @Test
    fun webViewBehaviour() {
        assertTrue(webView().settings.userAgentString.endsWith("; env=umeAndroidApp"))
        // The last URL loaded is a javascript: URL that sets window.inWebContainer first.
        assertTrue(page().lastLoadedUrl.startsWith("javascript:window.inWebContainer=true;"))
        call(CONFIG, "setApiEnv", mapOf("env" to 1)) // again: each jump rule still runs once a jump
        val x5 = x5()
        val client = x5.webViewClient
        // false means the white-listed host loads in place; true means the container took the URL
        // over and loaded it itself.
        assertFalse(client.shouldOverrideUrlLoading(x5, "https://webhost.example/in-place")) // white-listed
        assertTrue(client.shouldOverrideUrlLoading(x5, "https://other.example/next"))
        assertEquals("https://other.example/next", page().lastLoadedUrl)
        // The error view is the second child of the WebView's container; the error shows it, and a
        // click hides it and reloads once.
        val error = view<ViewGroup>(R.id.fl_webview_content).getChildAt(1)
        client.onReceivedError(x5, -2, "net::ERR_NAME_NOT_RESOLVED", "https://other.example/next")
        assertEquals(View.VISIBLE, error.visibility)
        error.performClick()
        assertEquals(View.GONE, error.visibility)
        assertEquals(1, page().reloadInvocations)
    }

    /** Posts the message as the page's script does; returns what the page is sent until the answer to it. */
    private fun js(name: String, args: String): String {
        val mark = page().scripts.size
        post(name, args)
        val end = System.currentTimeMillis() + 5000
        // The answer is matched by "id:<id>," in any script after mark; after 5 s the loop gives
        // up and returns what was sent, leaving the failure to the caller's check.
        while (!page().scripts.drop(mark).any { it.contains("id:$id,") } && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        // Every script after mark is returned, so events sent in the meantime are included.
        return page().scripts.drop(mark).joinToString("\n")
    }

    /** Posts {id, name, args} into the top page on the bridge thread, as the page's script does. */
    private fun post(name: String, args: String) {
        val bridge = page().getJavascriptInterface("XSBridge")
        // Single quotes become JSON quotes, including any inside values; for example, id 3,
        // getValue and {'key':'s'} give {"id":3,"name":"getValue","args":{"key":"s"}}.
        val message = "{\"id\":${++id},\"name\":\"$name\",\"args\":${args.replace('\'', '"')}}"
        // postMessage is called by reflection on the bridge thread; get() blocks until it returns
        // and rethrows any failure wrapped in an ExecutionException.
        FutureTask { bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message) }
            .also { Handler(bridgeThread.looper).post(it) }.get()
    }

    /** The soft keyboard covers the bottom of the window by px: the window's visible frame is that much shorter. */
    private fun keyboard(px: Int) {
        val decor = top.get().window.decorView
        // For example, a decor ending at 2000 px with px 300 gives a 1700 px display; the dispatch
        // then makes layout listeners check the new size.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(decor.bottom - px)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        idle()
    }

    private fun open(url: String) {
        call(ROUTER, "openPage", mapOf("url" to url, "style" to 0))
        next<NativeWebViewActivity>()
    }

    private inline fun <reified T : Activity> next(): T {
        // The next started intent must target T, otherwise the test fails.
        val intent = started()
        assertEquals(T::class.java.name, intent.component!!.className)
        top = Robolectric.buildActivity(T::class.java, intent).setup()
        idle()
        return top.get() as T
    }

    /**
     * Takes the oldest started intent not yet taken, or null when none is left.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /** An app whose one activity handles the filter. */
    private fun install(packageName: String, filter: IntentFilter) = ComponentName(packageName, "$packageName.Main").let {
        // The activity is registered first so the filter can be attached to it.
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, filter)
    }

    /**
     * The reply is taken as the call returns; idle() then runs the main-thread work the handler
     * posted.
     */
    private fun call(channel: String, method: String, args: Any? = null): Any? =
        engine.dartExecutor.invokeFromDart(channel, method, args).reply.also { idle() }

    private fun x5() = (top.get() as NativeWebViewActivity).webPageFragment.webView

    private fun webView() = x5().view as android.webkit.WebView

    /**
     * The shadow records the scripts, loads and reloads of the top page's WebView.
     */
    private fun page(): WebPageShadow = Shadow.extract(webView())

    private fun <T : View> view(viewId: Int): T = top.get().findViewById(viewId)

    private infix fun String.has(part: String) = assertTrue(this, contains(part))

    private fun field(script: String, name: String): String =
        Regex("$name\"?:\"([^\"]*)\"").find(script)!!.groupValues[1].replace("\\/", "/")

    private fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Moves the paused main looper's clock forward 100 ms and runs every task that comes due,
     * including delayed ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private companion object {
        const val PLUGIN = "xs.flutter.plugin/web_container"
        const val CONFIG = "xs.flutter.plugin/web_container_config"
        const val ROUTER = "xs.flutter.plugin/web_container_page_router"
    }
}
