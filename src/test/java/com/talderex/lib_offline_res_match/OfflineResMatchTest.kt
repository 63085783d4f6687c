/*
 * Exercises the offline resource library under Robolectric against a local backend serving a
 * temporary folder: updating packages from the backend, matching page URLs to unpacked files,
 * rewriting HTML at start-up, LiveDataBus replay rules, and the HTTP, download, MD5, log and
 * upload helpers. setUp writes the shop package as offline/demo/shop.zip and passes the backend
 * URL and fixed values to the library's init functions; the app package name "demo" matches that
 * folder, and downloads are seen at the path /offline/demo/shop.zip. writeZip stamps each zip's
 * modification time with a version number, and the tests change that number to stand for a new
 * release. Work that reports through callbacks on other threads is waited for with await(), on
 * which update() and download() are built.
 */
package com.talderex.lib_offline_res_match

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import backend.BackendServer
import backend.OfflineRoutes
import com.blankj.utilcode.util.Utils
import com.talderex.lib_offline_res_match.bean.*
import com.talderex.lib_offline_res_match.consts.CommConst
import com.talderex.lib_offline_res_match.core.controller.*
import com.talderex.lib_offline_res_match.core.util.*
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.util.*
import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineResMatchTest {
    /**
     * The backend's root, so any file written below it can be fetched from the backend at the same
     * relative path.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var backend: BackendServer
    private lateinit var shopZip: File

    @Before
    fun setUp() {
        // What blankj's provider does when a real app starts.
        Utils.init(RuntimeEnvironment.getApplication())
        backend = BackendServer(folder.root).start()
        OfflineRoutes.install(backend)
        shopZip = File(folder.root, "offline/demo/shop.zip")
        // The page's vconsole.js script tag is the node that the HTML rebuild test replaces.
        writeZip(shopZip, 1_000_000L, "index.html" to """<html><head><script src="js/vconsole.js"></script></head><body>shop</body></html>""",
            "js/app.js" to "alert(1)")
        // Each init takes a function rather than a value.
        OfflineUpdateHttpUtil.init { backend.url() }
        OfflinePkgSaveSpUtil.init { "0" }
        ResUpdateController.initAppPackageNameFunc { "demo" }
    }

    @After
    fun tearDown() = backend.stop()

    @Test
    fun updateDownloadsNewOrChangedPackagesCheckingTheirMd5() {
        assertEquals(true, update().first)
        // The first update downloads shop, which then appears in the package listing.
        assertEquals(listOf("shop"), ResUpdateController.showOfflinePackageBean())
        // Unchanged version: not downloaded again.
        assertEquals(true to "updated [], unchanged [shop]", update())
        // Across both updates the zip was fetched once.
        assertEquals(1, backend.requests.count { it.path == "/offline/demo/shop.zip" })
        // Changed shop; news arrives other than its listed MD5.
        writeZip(shopZip, 2_000_000L, "index.html" to "<html><body>v2</body></html>")
        writeZip(File(folder.root, "offline/demo/news.zip"), 1_000_000L, "index.html" to "news")
        // This route answers the news zip with other bytes than the file on disk, which is what
        // yields the md5 mismatch below.
        backend.route("/offline/demo/news.zip") { BackendServer.Response(200, "application/zip", "broken".toByteArray()) }
        val refreshes = ArrayList<Any>()
        // The channel keeps its last value and hands it to a new observer, which is why the list
        // is cleared right after observing.
        LiveDataBus.get().getDefaultChannel<Any>("web_fragment_loading_toggle").observeForever { refreshes.add(it) }
        refreshes.clear() // what an earlier update left on the sticky channel
        val (ok, message) = update(viaFlutter = true)
        // One failed package makes the whole update report false, while shop, which did download,
        // is still replaced and news is not listed.
        assertFalse(ok)
        assertEquals("updated [shop], unchanged [], failed [news: md5 mismatch]", message)
        assertEquals(listOf("shop"), ResUpdateController.showOfflinePackageBean())
        assertTrue(File(ResMatchController.findOfflineRes("https://h5.example/shop/")!!.targetResPath).readText().contains("v2"))
        // Refresh values are posted to the main looper, so they arrive only once it runs.
        shadowOf(Looper.getMainLooper()).idle()
        // Open pages of each package updated are told, and hide their progress at the end.
        assertEquals(listOf(RefreshBean(false, "/news/", "100%"), RefreshBean(false, "/shop/", "100%")),
            refreshes.filter { !(it as RefreshBean).statue })
        assertTrue(refreshes.contains(RefreshBean(true, "/shop/", "100%")))
    }

    @Test
    fun matchFindsPackageFilesAndDynamicPages() {
        update()
        // The query string is ignored, and a path ending in "/" matches the package's index.html.
        val page = ResMatchController.findOfflineRes("https://h5.example/shop/?from=app")!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.targetResPath.endsWith("/shop/index.html"))
        val script = ResMatchController.findOfflineRes("https://h5.example/shop/js/app.js")!!
        // The MIME type follows the file extension.
        assertEquals("text/javascript", script.mimeType)
        assertEquals("alert(1)", File(script.targetResPath).readText())
        // A path inside a known package that the package does not contain is not matched.
        assertNull(ResMatchController.findOfflineRes("https://h5.example/shop/js/none.js"))
        // A URL with no package.
        assertNull(ResMatchController.findOfflineRes("https://h5.example/blog/index.html"))
        // The dynamic page file is never written; registering the URL with its path is enough for
        // the match, which comes back as HTML in UTF-8.
        val dynamic = File(OfflinePkgSaveSpUtil.tempFileSavePath + "1.html")
        ResMatchController.registerDynamicPage("https://h5.example/blog/index.html", dynamic.path)
        assertEquals(OfflineResBean(dynamic.path, "text/html", "UTF-8"), ResMatchController.findOfflineRes("https://h5.example/blog/index.html"))
    }

    @Test
    fun htmlIsServedWithTheInjectedJsAndTheScriptNodeReplaced() {
        update()
        HtmlFileRebuildUtil.init { "window.injected = 1" }
        HtmlFileRebuildUtil.initReplacedNodeConfig("vconsole.js", "window.replaced = 1")
        // The rebuild runs during StartUpEventController.init, whose callback marks it done; the
        // page is read only after that.
        await<Unit> { done -> StartUpEventController.init { done(Unit) } }
        val html = File(ResMatchController.findOfflineRes("https://h5.example/shop/index.html")!!.targetResPath).readText()
        // The injected script goes first in head, and the vconsole.js tag is replaced in place by
        // an inline script holding the configured text.
        assertEquals("<html><head><script>window.injected = 1</script><script>window.replaced = 1</script></head><body>shop</body></html>", html)
    }

    @Test
    fun liveDataBusAliveOwnerChannelsDoNotReplayDefaultChannelsDo() {
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override val lifecycle: Lifecycle get() = registry
        }
        // RESUMED makes the owner's observers active, so values reach them as soon as the looper
        // runs.
        owner.registry.currentState = Lifecycle.State.RESUMED
        val bus = LiveDataBus.get()
        bus.getAliveOwnerChannel<String>("test_alive").postValue("before")
        bus.getDefaultChannel<String>("test_default").postValue("before")
        // Both "before" values are delivered before any observer exists.
        shadowOf(Looper.getMainLooper()).idle()
        val alive = ArrayList<String>()
        val default = ArrayList<String>()
        bus.getAliveOwnerChannel<String>("test_alive").observe(owner) { alive.add(it) }
        bus.getDefaultChannel<String>("test_default").observe(owner) { default.add(it) }
        bus.getAliveOwnerChannel<String>("test_alive").postValue("after")
        bus.getDefaultChannel<String>("test_default").postValue("after")
        shadowOf(Looper.getMainLooper()).idle()
        // The alive-owner channel gives only values posted after observing; the default channel
        // also replays the last earlier one.
        assertEquals(listOf("after"), alive)
        assertEquals(listOf("before", "after"), default)
    }

    @Test
    fun httpsDownloadAndSmallUtilsAsTheWebContainerUsesThem() {
        // Served by the backend from the temporary folder as /files/report.pdf.
        File(folder.root, "files/report.pdf").apply { parentFile!!.mkdirs() }.writeText("pdf")
        val url = backend.url() + "files/report.pdf"
        // The callback gets the body text and the status code, here "pdf" and 200.
        assertEquals("pdf 200", await<String> { done ->
            Https(url).get(object : Https.ResponseCallback<String> {
                override fun onFailure(request: Request, e: IOException) = done(e.toString())
                override fun onSuccess(request: Request, response: Response, body: String?, code: Int) = done("$body $code")
            })
        })
        val saveDir = folder.newFolder("download").path
        assertEquals("pdf", File(download(url, saveDir)).readText())
        // A file the backend does not have ends in onDownloadFailed with "HTTP 404".
        assertEquals("failed HTTP 404", download(backend.url() + "files/none.pdf", saveDir))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.getMD5("abc"))
        // isImage gives the extension in lower case for an image path and null otherwise;
        // mapOfImageFormat maps that extension to its MIME type.
        assertEquals("png", CommConst.isImage("/a/b.PNG"))
        assertEquals("image/png", CommConst.mapOfImageFormat["png"])
        assertNull(CommConst.isImage("/a/b.txt"))
        LogOutputUtil.writeExactLogByLine("tag", "line")
        // Only the end of the line is checked: the tag and text follow whatever the helper puts
        // before them.
        assertTrue(File(OfflinePkgSaveSpUtil.getExactLogSaveFolder() + "/ExactLog.log").readText().endsWith(" tag line\n"))
    }

    @Test
    fun talderexLogUtilWritesEventLogsAndUploadsFeedback() {
        TalderexLogUtil.logResMatchEvent("matched")
        assertTrue(File(OfflinePkgSaveSpUtil.getExactLogSaveFolder() + "/ResMatchEvent.log").readText().endsWith(" talderex_ResMatchEvent matched\n"))
        val log = folder.newFile("feedback.log").apply { writeText("log text") }
        TalderexLogUtil.doUpload("u1", log, "13800000000", "1.0", backend.url() + "api/upload/addFeedback")
        // The upload runs in the background; this waits up to 100 × 100 ms = 10 s for the file to
        // be deleted.
        for (i in 0 until 100) if (log.exists()) Thread.sleep(100)
        // Deleted once the upload was answered 2xx.
        assertFalse(log.exists())
        // Exactly one upload request must have arrived; its body carries the file name, the file's
        // text and each field passed to doUpload.
        val body = backend.requests.single { it.path == "/api/upload/addFeedback" }.text()
        for (part in listOf("filename=\"feedback.log\"", "log text", "com.braranor.web_container", "u1", "13800000000")) {
            assertTrue(part, body.contains(part))
        }
    }

    /**
     * Updates through requestNetRes, or through requestNetResViaFlutter when viaFlutter is true,
     * and returns the callback's success flag and message.
     */
    private fun update(viaFlutter: Boolean = false): Pair<Boolean, String> = await { done ->
        if (viaFlutter) ResUpdateController.requestNetResViaFlutter { ok, message -> done(ok to message) }
        else ResUpdateController.requestNetRes { ok, message -> done(ok to message) }
    }

    private fun download(url: String, saveDir: String): String = await { done ->
        DownloadUtil.get()!!.download(url, saveDir, object : DownloadUtil.OnDownloadListener {
            // Returns the saved file's path on success and "failed " plus the message on failure;
            // progress reports are ignored.
            override fun onDownloadSuccess(savePath: String, contentType: String) = done(savePath)
            override fun onDownloading(progress: Int) {}
            override fun onDownloadFailed(msg: String) = done("failed $msg")
        })
    }

    /** Starts work that reports on another thread and waits for its report. */
    private fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        val reports = LinkedBlockingQueue<T>()
        // A blocking queue lets the report come from any thread, even at once inside start; only
        // the first report is taken, and a poll that times out after 10 s returns null, which
        // fails the test.
        start { reports.put(it) }
        return reports.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no report in 10 s")
    }

    private fun writeZip(file: File, version: Long, vararg entries: Pair<String, String>) {
        file.parentFile!!.mkdirs()
        // use closes the stream, which writes the zip's central directory, before the time is set.
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        // The time is set after closing, since the writes on close would otherwise move it again.
        file.setLastModified(version)
    }
}
