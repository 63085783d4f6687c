/*
 * Drives the web container plugins end to end under Robolectric by playing the Dart side. Each
 * test sends method calls on the plugin channels through call(), and listen() records in toDart
 * the MethodCalls that native code sends back to Dart. setUp starts a BackendServer over a
 * temporary folder, so offline packages, pages and icons come from files that zip() or the tests
 * write there. Pages are opened through the router channel. next() then builds the activity that
 * was started, and page() reads what its web view was served and which scripts it ran. Replies and
 * page loads arrive through the main looper, which waitFor() and idle() pump.
 */
package com.ixmeto.offline.web_container

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import backend.BackendServer
import backend.OfflineRoutes
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.braranor.web_container.R
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.commu.FlutterMethodHandler
import com.braranor.web_container.page.NativeWebViewActivity
import com.idlefish.flutterboost.FlutterBoost
import com.idlefish.flutterboost.containers.BoostFlutterActivity
import com.ixmeto.FloatingLogService
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.talderex.lib_offline_res_match.core.util.TalderexLogUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import example.WebPageShadow
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebPageShadow::class])
class WebContainerPluginTest {
    /**
     * Root that the server serves from; zip() and the page tests write files here and reach them
     * through backend.url(). The rule deletes it after each test.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started in each setUp and stopped in tearDown, so the requests recorded on it come from the
     * running test.
     */
    private lateinit var backend: BackendServer
    private lateinit var engine: FlutterEngine
    /**
     * Pairs of channel and call in the order native code sent them to Dart, from every engine
     * given to listen(). It is not cleared within a test, so assertions read the last matching
     * entry.
     */
    private val toDart = ArrayList<Pair<String, MethodCall>>()

    @Before
    fun setUp() {
        // Must run before anything that reads SPUtils, which the config and log tests query
        // directly.
        Utils.init(app)
        backend = BackendServer(folder.root).start()
        // The offline routes must exist before any package or page request reaches the server.
        OfflineRoutes.install(backend)
        engine = FlutterEngine(app)
        // The listener is set before plugins register, so no call they send to Dart is missed.
        listen(engine)
        GeneratedPluginRegistrant.registerWith(engine)
        Robolectric.buildActivity(FlutterActivity::class.java).setup()
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * noticeSplashJump gives no reply to wait for. Instead it posts null on the LiveDataBus
     * channel of the same name, and the forever observer collects it. A method the plugin does not
     * know replies with null, the notImplemented envelope.
     */
    @Test
    fun startAndSplashAndUnknownMethods() {
        assertEquals(listOf("FlutterBoost初始化完毕"), call(PLUGIN, "startFlutterBoost"))
        val jumps = ArrayList<Any?>()
        LiveDataBus.get().getDefaultChannel<Any?>("noticeSplashJump").observeForever { jumps.add(it) }
        call(PLUGIN, "noticeSplashJump", reply = false)
        assertEquals(listOf(null), jumps)
        assertNull(call(PLUGIN, "unknownMethod"))
    }

    /**
     * Trace: setApiEnv stores env 2 in the BaseUrl preferences with appId demo, and
     * forceSetApiHost points requests at the local server. checkRemoteWebResPackage therefore asks
     * /api/offline/packages with appId=demo and installs offline/demo/shop.zip, after which shop
     * is the one local package. A shop URL opened with style 2 is served from that package's
     * index.html. The injected jsCode becomes a first script in head, and the tag whose src names
     * env.js is replaced by an inline script holding replaceContent. A news URL has no package, so
     * no page is served from one.
     */
    @Test
    fun configUpdatesPackagesAndPagesAreServedFromThemRebuilt() {
        zip("offline/demo/shop.zip", "index.html" to "<html><head><script src=\"js/env.js\"></script></head><body>shop</body></html>")
        call(CONFIG, "setApiEnv", mapOf("env" to 2, "appId" to "demo"), reply = false)
        call(CONFIG, "forceSetApiHost", mapOf("host" to backend.url()), reply = false)
        call(CONFIG, "injectJavascript", mapOf("jsCode" to "window.fromApp=1;", "replacedScriptTag" to "env.js",
            "replaceContent" to "window.env='test';"), reply = false)
        assertEquals(2, SPUtils.getInstance("BaseUrl").getInt("env"))
        assertEquals(listOf("更新完毕,逐个注册"), call(PLUGIN, "checkRemoteWebResPackage"))
        assertTrue(backend.requests.any { it.path == "/api/offline/packages" && it.query == "appId=demo" })
        assertEquals(listOf(listOf("shop")), call(PLUGIN, "checkLocalPackages"))

        val served = page(open("https://h5.example/shop/index.html", 2)).servedPage
        assertEquals("<html><head><script>window.fromApp=1;</script><script>window.env='test';</script></head><body>shop</body></html>", served)
        assertNull(page(open("https://h5.example/news/index.html", 2)).servedPage)
    }

    @Test
    fun pageJobsReachTheOpenPage() {
        val first = open("https://h5.example/a.html", 0)
        assertEquals("https://h5.example/a.html", first.url)
        // Style 0 shows the native title bar; the router test relies on this to reach the custom
        // right button.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.include_title_bar).visibility)
        call(PLUGIN, "invokeJsMethod", mapOf("method" to "onCartChanged", "args" to mapOf("count" to 2)), reply = false)
        call(PLUGIN, "evaluateRawJavaScript", "window.scrollTo(0, 0)", reply = false)
        // invokeJsMethod wraps method and args into one JSON object passed to
        // window.XSBridge.Core.callJsHandler. evaluateRawJavaScript runs its string as given.
        assertTrue(page(first).scripts.containsAll(listOf(
            "window.XSBridge.Core.callJsHandler({\"name\":\"onCartChanged\",\"args\":{\"count\":2}})", "window.scrollTo(0, 0)")))

        val second = open("https://h5.example/b.html", 2)
        // closePage finishes only the page whose URL matches, so the page opened later stays;
        // closeAllPage then finishes whatever is left.
        call(ROUTER, "closePage", mapOf("url" to "https://h5.example/a.html"), reply = false)
        assertTrue(first.isFinishing)
        assertFalse(second.isFinishing)
        call(ROUTER, "closeAllPage", reply = false)
        assertTrue(second.isFinishing)
    }

    /**
     * Each answerFromDart is set before the post it serves. Ids 7 and 8 get success, so callbackJs
     * carries status true and the result, whether Dart answers with a map or with a JSON string.
     * Id 9 gets ResultStatus.failed, and no callbackJs runs for it. After transmitDeleteName, id
     * 10 is answered at once with status false and null args and never reaches Dart. That is why
     * Dart sees three chooseShop calls.
     */
    @Test
    fun bridgeSendsRegisteredCallsToDartAndItsResultBack() {
        val shop = open("https://h5.example/a.html", 2)
        assertEquals(listOf("注册拦截完成"), call(BRIDGE, "transmit_register_name", "chooseShop"))
        engine.dartExecutor.answerFromDart(BRIDGE, "chooseShop", mapOf("status" to "ResultStatus.success", "result" to mapOf("shopId" to "n1")))
        post(shop, "XSBridge", """{"id":7,"name":"chooseShop","args":{"city":"长沙","count":2.0}}""")
        // The JSON number 2.0 reaches Dart as the integer 2, and the id and name are not part of
        // the arguments.
        assertEquals(mapOf("city" to "长沙", "count" to 2), toDart.last { it.second.method == "chooseShop" }.second.arguments)
        engine.dartExecutor.answerFromDart(BRIDGE, "chooseShop", """{"status":"ResultStatus.success","result":{"shopId":"n2"}}""")
        post(shop, "XSBridge", """{"id":8,"name":"chooseShop","args":{}}""")
        engine.dartExecutor.answerFromDart(BRIDGE, "chooseShop", mapOf("status" to "ResultStatus.failed", "result" to mapOf<String, Any>()))
        post(shop, "XSBridge", """{"id":9,"name":"chooseShop","args":{}}""")
        call(BRIDGE, "transmitDeleteName", "chooseShop", reply = false)
        post(shop, "XSBridge", """{"id":10,"name":"chooseShop","args":{}}""")
        assertEquals(listOf("XSBridge.Core.callbackJs({id:7, status:true, args:{\"shopId\":\"n1\"}})",
            "XSBridge.Core.callbackJs({id:8, status:true, args:{\"shopId\":\"n2\"}})",
            "XSBridge.Core.callbackJs({id:10, status:false, args:null})"), page(shop).scripts.filter { it.contains("callbackJs") })
        assertEquals(3, toDart.count { it.second.method == "chooseShop" })

        // A bridge object registered by name is present on pages opened afterwards. JSON posted to
        // it goes to Dart as a map, and the string Dart returns for customBridgeCallback is
        // evaluated in that page.
        call(BRIDGE, "customBridgeRegister", "shopBridge", reply = false)
        val later = open("https://h5.example/b.html", 2)
        engine.dartExecutor.answerFromDart(BRIDGE, "customBridgeCallback", "window.done = true;")
        post(later, "shopBridge", """{"action":"pay"}""")
        assertEquals(mapOf("action" to "pay"), toDart.last().second.arguments)
        assertEquals("window.done = true;", page(later).scripts.last())
    }

    /**
     * openDynamicPage fetches the page from the local server. It sends Dart the element matched by
     * jqSelector through htmlReplaceAction with delete true, then puts the element Dart answers
     * with in its place. Whitespace between tags is removed before comparing, because the
     * rewritten HTML comes back reformatted.
     */
    @Test
    fun routerOpensDynamicPagesAndTellsTitleButtonAndOpenUrl() {
        File(folder.root, "pages/promo.html").apply { parentFile!!.mkdirs() }
            .writeText("<html><head></head><body><h1 class=\"title\">本周活动</h1><p>x</p></body></html>")
        engine.dartExecutor.answerFromDart(ROUTER, "htmlReplaceAction",
            hashMapOf("tagName" to "h2", "text" to "今日特价", "attributes" to hashMapOf("class" to "sale")))
        call(ROUTER, "openDynamicPage", mapOf("url" to backend.url() + "pages/promo.html", "style" to 0, "jqSelector" to "h1.title"), reply = false)
        waitFor { toDart.any { it.second.method == "htmlReplaceAction" } }
        assertEquals(mapOf("url" to backend.url() + "pages/promo.html", "delete" to true,
            "element" to mapOf("tagName" to "h1", "text" to "本周活动", "attributes" to mapOf("class" to "title"))),
            toDart.last().second.arguments)
        assertEquals("<html><head></head><body><h2 class=\"sale\">今日特价</h2><p>x</p></body></html>",
            page(next() as NativeWebViewActivity).servedPage!!.replace("\n", "").replace(Regex(">\\s+<"), "><"))

        // The right title-bar button registered here appears on a page opened afterwards with
        // style 0. A click sends the registered map to Dart unchanged.
        call(ROUTER, "registerNavigationCustomBtnEvent", mapOf("icon" to backend.url() + "icon.png", "page" to "shop"), reply = false)
        val titled = open("https://h5.example/a.html", 0)
        titled.findViewById<View>(R.id.iv_right).performClick()
        assertEquals(mapOf("icon" to backend.url() + "icon.png", "page" to "shop"),
            toDart.last { it.second.method == "registerNavigationCustomBtnEventCallback" }.second.arguments)

        post(titled, "XSBridge", """{"id":3,"name":"replaceCurrent","args":{"url":"flutter://order/detail?id=42"}}""")
        assertTrue(titled.isFinishing)
        assertEquals(listOf(mapOf("path" to "order/detail", "paramMap" to mapOf("id" to "42"))), call(ROUTER, "getToOpenUrl"))
        assertEquals(listOf(emptyMap<String, Any>()), call(ROUTER, "getToOpenUrl"))
    }

    /**
     * The offline package was already fetched through the plugin channel before FlutterBoost
     * starts, so updateOfflinePackage on the boost engine lists shop as unchanged. Actions
     * registered on FlutterMethodHandler answer duplex calls of the same name with the call's
     * params. Unknown names reply null.
     */
    @Test
    fun duplexChannelOnTheFlutterBoostEngine() {
        zip("offline/demo/shop.zip", "index.html" to "<html></html>")
        call(CONFIG, "setApiEnv", mapOf("env" to 2, "appId" to "demo"), reply = false)
        call(CONFIG, "forceSetApiHost", mapOf("host" to backend.url()), reply = false)
        call(PLUGIN, "checkRemoteWebResPackage")
        val boost = startFlutterBoost()
        assertEquals(listOf("true updated [], unchanged [shop]"), call(DUPLEX, "updateOfflinePackage", on = boost))
        assertEquals(listOf(mapOf("fileNames" to listOf("shop"))), call(DUPLEX, "showOfflinePackageBean", on = boost))
        FlutterMethodHandler.registerAction("getToken") { params, result -> result.success("token-" + params["user"]) }
        assertEquals(listOf("token-u1"), call(DUPLEX, "getToken", mapOf("user" to "u1"), on = boost))
        assertNull(call(DUPLEX, "unknown", on = boost))

        // openAlbum starts the picture selector and replies only when the selection listener
        // receives a result, with the path of each chosen item.
        val album = boost.dartExecutor.invokeFromDart(DUPLEX, "openAlbum", null)
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", shadowOf(app).nextStartedActivity.component!!.className)
        PictureSelectionConfig.listener.onResult(listOf(LocalMedia().apply { realPath = ""; path = "/sdcard/DCIM/a.jpg" }))
        assertEquals(listOf(mapOf("imagePath" to "/sdcard/DCIM/a.jpg")), album.reply)
    }

    /**
     * A URL registered through registerPageBuilders opens a BoostFlutterActivity that carries url
     * and params as extras. The unregistered web URL opens a native web page instead, and its
     * jumpParams extra parses back to a NativeWebViewBean with that URL. The plugins.test/view
     * factory builds a TextView that shows its creation argument.
     */
    @Test
    fun flutterBoostOpensRegisteredFlutterPagesAndWebPagesOtherwise() {
        val boost = startFlutterBoost()
        call(PLUGIN, "registerPageBuilders", mapOf("key" to "order/detail"), on = boost, reply = false)
        assertEquals(listOf(null), call("flutter_boost", "openPage", mapOf("url" to "order/detail", "urlParams" to mapOf("id" to "42")), on = boost))
        val flutterPage = shadowOf(app).nextStartedActivity
        assertEquals(BoostFlutterActivity::class.java.name, flutterPage.component!!.className)
        assertEquals("order/detail", flutterPage.getStringExtra("url"))
        assertEquals(mapOf("id" to "42"), flutterPage.getSerializableExtra("params"))

        call("flutter_boost", "openPage", mapOf("url" to "https://h5.example/a.html", "urlParams" to mapOf<String, Any>()), on = boost)
        assertEquals("https://h5.example/a.html", NativeWebViewBean.parse(shadowOf(app).nextStartedActivity.getStringExtra("jumpParams")!!)!!.url)

        val view = boost.platformViewsController.registry.createView(app, "plugins.test/view", "hello").view
        assertEquals("hello", (view as TextView).text.toString())
    }

    @Test
    fun niceLogOpensAndClosesTheFloatingLogWindow() {
        // Without overlay permission, closing and opening both reply with an error string rather
        // than failing the call.
        assertEquals(listOf("关闭悬浮窗失败"), call(PLUGIN, "closeNiceLog"))
        assertEquals(listOf("启动悬浮窗失败,请检查权限是否赋予 "), call(PLUGIN, "openNiceLog"))
        ShadowSettings.setCanDrawOverlays(true)
        // Once overlays are allowed, opening replies null, sets KEY_SHOW_LOG_FLOAT and starts
        // FloatingLogService.
        assertEquals(listOf(null), call(PLUGIN, "openNiceLog"))
        assertTrue(SPUtils.getInstance().getBoolean(WebContainerPlugin.KEY_SHOW_LOG_FLOAT))
        assertEquals(FloatingLogService::class.java.name, shadowOf(app).peekNextStartedService().component!!.className)

        TalderexLogUtil.logStartUpEvent("packages ready")
        // The line was logged before the service existed, yet clicking the window's first child
        // shows the log text in the second child, and that text already holds the line and its
        // StartUpEvent tag.
        val service = Robolectric.buildService(FloatingLogService::class.java).create().get()
        val window = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.last() as ViewGroup
        val log = window.getChildAt(1) as TextView
        window.getChildAt(0).performClick()
        assertTrue(log.isShown && log.text.contains("[StartUpEvent.log]") && log.text.contains("packages ready"))

        assertEquals(listOf(null), call(PLUGIN, "closeNiceLog"))
        assertFalse(SPUtils.getInstance().getBoolean(WebContainerPlugin.KEY_SHOW_LOG_FLOAT))
    }

    private fun listen(on: FlutterEngine) =
        on.dartExecutor.setDartListener { channel, message -> if (message is MethodCall) toDart.add(channel to message) }

    /** As the app's startup does; FlutterBoost's engine starts with the next activity. */
    private fun startFlutterBoost(): FlutterEngine {
        WebContainerPlugin.initFlutterBoost()
        Robolectric.buildActivity(FlutterActivity::class.java).setup()
        // This engine exists only once the activity above is set up, so it is fetched afterwards
        // and given its own listener.
        return FlutterBoost.instance().engine().also { listen(it) }
    }

    /** Dart's call; the reply envelope ([result], [code, message, details], or null for notImplemented). */
    private fun call(channel: String, method: String, args: Any? = null, on: FlutterEngine = engine, reply: Boolean = true): Any? {
        val pending = on.dartExecutor.invokeFromDart(channel, method, args)
        // With reply false the looper is pumped once and the call's reply is not awaited. With
        // reply true it waits up to five seconds and returns whatever reply then holds.
        if (reply) waitFor { pending.done } else idle()
        return pending.reply
    }

    private fun open(url: String, style: Int): NativeWebViewActivity {
        // The style is passed to the router unchanged; the tests use 0 where the title bar
        // matters.
        call(ROUTER, "openPage", mapOf("url" to url, "style" to style), reply = false)
        return next() as NativeWebViewActivity
    }

    /** Creates the screen that was started last, and loads its page. */
    private fun next(): Activity {
        // A page may be started only after a server fetch or a Dart reply, so this waits for the
        // start instead of assuming it is queued.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // The started intent is passed in, so the screen reads the extras the router put on it.
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        idle()
        return screen
    }

    private fun page(screen: NativeWebViewActivity): WebPageShadow =
        Shadow.extract(screen.webPageFragment.webView.view)

    /** What the page's script posts to a bridge object, on a bridge thread as WebView calls it. */
    private fun post(screen: NativeWebViewActivity, bridge: String, json: String) {
        val target = page(screen).getJavascriptInterface(bridge)
        // postMessage is looked up on the bridge object's runtime class. join lets the call finish
        // before idle() runs the work it posted to the main thread.
        val postMessage = target.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
        Thread { postMessage.invoke(target, json) }.apply { start(); join() }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Advances the main looper by 10 ms each round, so delayed posts also run. It gives up without
     * error after 5000 ms, which leaves the following assertion to fail, and idles once more
     * either way.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        idle()
    }

    /**
     * Writes a zip under the server root with one entry per name and text pair. For example,
     * offline/demo/shop.zip with index.html is what the package check for appId demo installs.
     */
    private fun zip(path: String, vararg files: Pair<String, String>) {
        val zip = File(folder.root, path).apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { out ->
            files.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry() }
        }
    }

    /**
     * Channel names that the plugins listen on; DUPLEX is called on FlutterBoost's engine in these
     * tests.
     */
    private companion object {
        const val PLUGIN = "xs.flutter.plugin/web_container"
        const val CONFIG = "xs.flutter.plugin/web_container_config"
        const val BRIDGE = "xs.flutter.plugin/web_container_bridge"
        const val ROUTER = "xs.flutter.plugin/web_container_page_router"
        const val DUPLEX = "xs.flutter.io/duplex_communication"
    }
}
