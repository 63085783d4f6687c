/*
 * Checks the native screens a web page reaches through XSBridge under Robolectric: title bar
 * styles, the image browser and back handling, video, the map place picker, camera, scanner,
 * gallery picker, media saving, the biometric prompt and permissions. Each test opens a
 * NativeWebViewActivity through PageRouter and posts bridge messages on a dedicated thread.
 * started() creates whichever screen the app started, and answer() replies to it as the outside
 * app would. What the page received is read from the last script evaluated in its WebView, so each
 * check sees only the most recent answer.
 */
package com.braranor.web_container.page

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.blankj.utilcode.util.UtilsTransActivity
import com.blankj.utilcode.util.Utils
import com.braranor.web_container.R
import com.braranor.web_container.bean.NativeWebViewBean
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.core.WebViewJavaScriptFunctionOfficial
import com.braranor.web_container.page.map.MapActivity
import com.braranor.web_container.router.PageRouter
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.entity.LocalMedia
import container.res.generated.values.IdRes
import io.flutter.embedding.android.FlutterActivity
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class NativePagesTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var page: NativeWebViewActivity
    /**
     * Read again on each access, so it follows page after every open().
     */
    private val webView get() = page.webPageFragment.webView.view as WebView
    /**
     * Holds only the latest evaluated script, and is empty before there is one.
     */
    private val sentToPage get() = shadowOf(webView).lastEvaluatedJavascript ?: ""
    /**
     * Started with the instance; JUnit makes one instance per test, so each test gets its own
     * bridge thread.
     */
    private val bridgeThread = HandlerThread("JavaBridge").apply { start() }

    @Before
    fun setUp() {
        Utils.init(app)
        // As on a device, a path that is no image file does not decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        Robolectric.buildActivity(FlutterActivity::class.java).setup()
    }

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(done: () -> Boolean) {
        // Up to 101 checks 50 ms apart with the looper idled in between, about five seconds. It
        // returns quietly on timeout, and the caller's assertion reports the failure.
        for (i in 0..100) if (done()) return else { Thread.sleep(50); idle() }
    }

    /** Creates the screen that the app started (a permission check may start it a little later), as Android would. */
    private fun <T : Activity> started(type: Class<T>): T {
        idle()
        var intent: Intent? = null
        // Started intents are taken in order until one targets type, and intents for other screens
        // passed on the way are dropped; if none arrives in time, intent!! fails the test.
        waitUntil { intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }; intent != null }
        return Robolectric.buildActivity(type, intent!!).setup().get().also { idle() }
    }

    /** Opens a web page through the router, as Flutter's openPage does. */
    private fun open(style: WebPageStyle = WebPageStyle.NAVIGATION, disableGesture: Boolean = false) {
        // The bean carries the URL, the style's value and disableGesture.
        PageRouter.openPageByUrl("sample://nativePage", PageRouter.generateParamMap("NATIVE_WEB_VIEW",
                NativeWebViewBean("", "https://h5.example/index.html", style.value, disableGesture = disableGesture)))
        page = started(NativeWebViewActivity::class.java)
    }

    /** The page's script posts through XSBridge (on the bridge thread); returns what the page was sent last. */
    private fun js(id: Int, name: String, args: String = "{}"): String {
        val bridge = shadowOf(webView).getJavascriptInterface("XSBridge") as WebViewJavaScriptFunctionOfficial
        val posted = CountDownLatch(1)
        Handler(bridgeThread.looper).post {
            // countDown is in finally, so a postMessage that throws still releases await().
            try { bridge.postMessage("""{"id":$id,"name":"$name","args":$args}""") } finally { posted.countDown() }
        }
        posted.await()
        // Only work already due on the main thread runs here; answers that come later need
        // waitUntil before sentToPage is read.
        idle()
        return sentToPage
    }

    private fun callback(id: Int, status: Boolean, args: String) = "javascript:XSBridge.Core.callbackJs({id:$id, status:$status, args:$args})"

    private fun shown(id: Int) = page.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The pair is whether the full title bar is shown, then whether the mini one is.
     */
    private fun titleBars() = listOf(shown(R.id.include_title_bar), shown(R.id.include_title_bar_mini))

    /**
     * A toast's view may be the TextView itself or a layout holding one with the message id.
     */
    private fun toast() = ShadowToast.getLatestToast().view!!.let { it as? TextView ?: it.findViewById(android.R.id.message) }.text.toString()

    /** The outside app (camera, scanner) that the screen started answers; output is what it writes to EXTRA_OUTPUT. */
    private fun answer(screen: Activity, code: Int, data: Intent? = null, output: ByteArray? = null): Intent {
        // The pending request is taken off the screen, so it can be answered only once.
        val asked = shadowOf(screen).nextStartedActivityForResult.intent
        // Bytes go through the content resolver to the URI the request named in EXTRA_OUTPUT, as a
        // camera app writes them.
        output?.let { FileOutputStream(app.contentResolver.openFileDescriptor(outputOf(asked), "w")!!.fileDescriptor).write(it) }
        shadowOf(screen).receiveResult(asked, code, data)
        idle()
        return asked
    }

    private fun outputOf(asked: Intent) = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!

    /**
     * A small bitmap that, once compressed, makes a decodable image file and also serves as a
     * video frame for thumbnails.
     */
    private fun bitmap() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)

    @Test
    fun webPageShowsItsTitleBarStyleBrowsesImagesAndGoesBack() {
        // MINI_PROGRAM shows only the mini bar; the default NAVIGATION shows only the full one.
        open(WebPageStyle.MINI_PROGRAM)
        assertEquals(listOf(false, true), titleBars())
        open()
        assertEquals(listOf(true, false), titleBars())

        // start is zero-based, so start 1 of three images shows as 2/3.
        js(1, "imageBrowser", """{"start":1,"images":["a.png","b.png","c.png"]}""")
        assertTrue(shown(R.id.cl_img_browner))
        assertEquals("2/3", page.findViewById<TextView>(R.id.tv_tag).text)
        // Back closes the browser first, not the page.
        page.onBackPressed()
        assertFalse(shown(R.id.cl_img_browner))

        // While the page blocks the pop gesture, back goes to the page's callback.
        js(2, "shouldBlockPopGesture", """{"isBlock":true}""")
        page.onBackPressed()
        // The answer carries the block request's id, 2, and the page stays open.
        assertEquals(callback(2, true, "{}"), sentToPage)
        assertFalse(page.isFinishing)
        js(3, "shouldBlockPopGesture", """{"isBlock":false}""")
        page.onBackPressed()
        assertTrue(page.isFinishing)

        // FULL_SCREEN hides both bars; with the gesture disabled, a first back press only asks to
        // press again.
        open(WebPageStyle.FULL_SCREEN, disableGesture = true)
        assertEquals(listOf(false, false), titleBars())
        page.onBackPressed()
        assertEquals("再按一次退出", toast())
        assertFalse(page.isFinishing)
    }

    @Test
    fun playVideoPlaysTheUrlWithItsNameAndCover() {
        // The folder is empty; only the requests the player makes are checked, not what is served.
        val backend = BackendServer(folder.newFolder()).start()
        open()
        js(1, "playVideo", """{"name":"新品介绍","url":"${backend.url()}v.mp4","coverImage":""}""")
        val player = started(NativePlayVideoActivity::class.java).findViewById<MyJzvdStd>(R.id.jz_video)
        assertEquals("${backend.url()}v.mp4", player.jzDataSource.currentUrl)
        assertTrue(player.jzDataSource.looping)
        assertEquals("新品介绍", player.titleTextView.text)
        // Without a cover the poster is the video's snapshot.
        val cover = { backend.requests.any { it.path == "/v.mp4" && it.query == "x-oss-process=video/snapshot,m_fast,t_1000" } }
        waitUntil(cover)
        assertTrue(cover())
        backend.stop()
    }

    @Test
    fun mapPickerSendsBackAPlaceWithinTheRadiusAndRefusesOneOutside() {
        val places = folder.newFile()
        places.writeText("""[{"name":"好邻居便利店","lat":28.201,"lon":112.941,"address":"桃花路20号","city":"长沙市","district":"岳麓区"},
            {"name":"桃花苑小区","lat":28.205,"lon":112.94,"address":"桃花路18号","city":"长沙市","district":"岳麓区"}]""")
        // Points amap.places at the file of two places used by the map screen's list; it is
        // cleared at the end.
        System.setProperty("amap.places", places.path)
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
        open()
        js(1, "locationMapSelect", """{"radius":"300"}""")
        val map = started(MapActivity::class.java)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 28.2; longitude = 112.94 })
        idle()
        val list = map.findViewById<RecyclerView>(IdRes.rvPoi)
        assertEquals(2, list.childCount)
        // The second place lies 0.005° of latitude north of the fix, about 556 m, beyond 300 m.
        // The first lies 0.001° north and east, about 111 m by 98 m, roughly 148 m, so it is
        // within.
        list.getChildAt(1).findViewById<View>(IdRes.ll_item_main).performClick()
        assertEquals("所选位置超出最大300.0米范围，请选择范围内的点", toast())
        assertFalse(map.isFinishing)
        list.getChildAt(0).findViewById<View>(IdRes.ll_item_main).performClick()
        idle()
        assertTrue(map.isFinishing)
        // The location text is the place's name followed by city-district-address in brackets,
        // sent under request id 1.
        assertEquals(callback(1, true, "{location:\"好邻居便利店(长沙市-岳麓区-桃花路20号)\"}"), sentToPage)
        System.clearProperty("amap.places")
    }

    @Test
    fun cameraPostsThePhotoOrVideoThatTheCameraAppTook() {
        // All three permissions are granted, so no permission screen comes before CameraActivity.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
        open()
        js(1, "openCamera", """{"type":"photo"}""")
        // The camera app writes 3 bytes, and the photo is expected in cacheDir/camera under the
        // output URI's last path segment.
        val photo = outputOf(answer(started(CameraActivity::class.java), Activity.RESULT_OK, output = byteArrayOf(1, 2, 3)))
        assertTrue(sentToPage.contains(""""path":"${File(app.cacheDir, "camera/" + photo.lastPathSegment)}","length":"3","type":"photo""""))

        js(2, "openCamera", """{"type":"video","videoMaxSecond":15,"quality":"low"}""")
        val camera = started(CameraActivity::class.java)
        // peek leaves the request pending for answer() below.
        val asked = shadowOf(camera).peekNextStartedActivityForResult().intent
        // The defaults (0 against 15, and 1 against 0) differ from the expected values, so this
        // passes only if both extras were set: 15 seconds, and quality 0 for low.
        assertEquals(listOf(MediaStore.ACTION_VIDEO_CAPTURE, 15, 0), listOf(asked.action, asked.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0), asked.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)))
        val video = File(app.cacheDir, "camera/" + outputOf(asked).lastPathSegment)
        // A frame registered for the video's path lets a thumbnail be made from it.
        ShadowMediaMetadataRetriever.addFrame(video.path, 1, bitmap())
        answer(camera, Activity.RESULT_OK, output = byteArrayOf(1, 2, 3, 4))
        // /9j/ is how a JPEG's opening bytes read in base64, so thumb is a JPEG data URI.
        assertTrue(sentToPage.contains(""""thumb":"data:image/jpeg;base64,/9j/"""))
        assertTrue(sentToPage.contains(""""path":"$video","length":"4","type":"video""""))

        // Cancelled: the screen closes and the page gets no picture.
        js(3, "openCamera", """{"type":"photo"}""")
        assertTrue(started(CameraActivity::class.java).also { answer(it, Activity.RESULT_CANCELED) }.isFinishing)
        // The last script is still the answer to request 2, so nothing was sent for request 3.
        assertTrue(sentToPage.contains("id:2"))
    }

    @Test
    fun scanCodeSendsBackTheScannedCode() {
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", WRITE_EXTERNAL_STORAGE)
        open()
        js(1, "scanCode")
        // The scanned text has spaces around it, and the answer carries it trimmed.
        val asked = answer(started(ScanQRcodeActivity::class.java), Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", " XS-2024-0042 "))
        assertEquals("com.google.zxing.client.android.SCAN", asked.action)
        assertEquals(callback(1, true, "{result:\"XS-2024-0042\"}"), sentToPage)
        js(2, "scanCode")
        answer(started(ScanQRcodeActivity::class.java), Activity.RESULT_CANCELED)
        // A cancelled scan gives status false with an empty result.
        assertEquals(callback(2, false, "{result:\"\"}"), sentToPage)
    }

    @Test
    fun openPhotoSendsBackThumbnailsAndDurations() {
        open()
        js(1, "openPhoto", """{"type":"all","maxCount":"9"}""")
        // The gallery is started for a result from the page screen itself.
        val gallery = shadowOf(page).nextStartedActivityForResult.intent
        assertEquals(PictureSelectorActivity::class.java.name, gallery.component!!.className)
        val jpg = folder.newFile("p.jpg").apply { bitmap().compress(Bitmap.CompressFormat.JPEG, 90, outputStream()) }
        val mp4 = folder.newFile("m.mp4")
        // The mp4 file is empty; its 5000 ms duration and a frame come from the metadata shadow.
        ShadowMediaMetadataRetriever.addMetadata(mp4.path, METADATA_KEY_DURATION, "5000")
        ShadowMediaMetadataRetriever.addFrame(mp4.path, 1, bitmap())
        val picked = arrayListOf(jpg, mp4).map { LocalMedia().apply { path = it.path; realPath = it.path } }
        shadowOf(page).receiveResult(gallery, Activity.RESULT_OK, PictureSelector.putIntentResult(ArrayList(picked)))
        idle()
        assertTrue(sentToPage.startsWith("javascript:XSBridge.Core.callbackJs({id:1, status:true, args:{list:"))
        // The list is the JSON array between list: and the callback's closing }}).
        val list = JSONArray(sentToPage.substringAfter("list:").removeSuffix("}})"))
        // Entries come in pick order with type, duration (0 for a photo) and path, each with a
        // JPEG thumbnail.
        for ((i, media) in listOf(listOf("photo", 0, jpg.path), listOf("video", 5000, mp4.path)).withIndex()) list.getJSONObject(i).run {
            assertEquals(media, listOf(getString("type"), getInt("duration"), getString("path")))
            assertTrue(getString("thumb").startsWith("data:image/jpeg;base64,/9j/"))
        }
    }

    @Test
    fun savePhotoAndSaveVideoStoreWhatTheServerHas() {
        val root = folder.newFolder()
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, File(root, "a.png").outputStream())
        // The file is 8 bytes long, the length checked after saveVideo.
        File(root, "v.mp4").writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112))
        val backend = BackendServer(root).start()
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        open()
        val gallery = java.io.ByteArrayOutputStream()
        val inGallery = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1")
        // Writes to the gallery URI with id 1 land in this buffer, so the saved photo's bytes can
        // be counted.
        shadowOf(app.contentResolver).registerOutputStream(inGallery, gallery)
        // savePhoto answers at once with the gallery URI.
        assertEquals(callback(1, true, "{path:'$inGallery'}"), js(1, "savePhoto", """{"image":"${backend.url()}a.png"}"""))
        assertTrue(gallery.size() > 0)

        js(2, "saveVideo", """{"url":"${backend.url()}v.mp4"}""")
        // saveVideo answers later, so the test waits for id 2.
        waitUntil { sentToPage.contains("id:2") }
        // The path is cut out of the answer, and the whole expected answer is then rebuilt from
        // it.
        val saved = File(sentToPage.substringAfter("\"path\":\"").substringBefore('"'))
        assertEquals(callback(2, true, "{\"path\":\"$saved\"}"), sentToPage)
        // The video lands under ume/download with its served name and all 8 bytes.
        assertTrue(saved.path.endsWith("/ume/download/v.mp4") && saved.length() == 8L)
        backend.stop()
    }

    @Test
    fun biologicalAuthenticationReturnsWhatTheSystemPromptAnswers() {
        open()
        // Request 1 succeeds and request 2 fails with a lockout message; both come back with
        // status true and the result text.
        for ((id, answer) in listOf(1 to "success", 2 to "尝试次数过多")) {
            js(id, "biologicalAuthentication")
            // The prompt is waited for before it is answered.
            waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
            if (id == 1) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_LOCKOUT, answer)
            waitUntil { sentToPage.contains("id:$id") }
            assertEquals(callback(id, true, """{"result":"$answer"}"""), sentToPage)
        }
    }

    @Test
    fun theRouterOpensThePageOnlyWithItsPermissionsGranted() {
        open()
        val asked = arrayOf(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE)
        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName))
        // A resolver entry lets the app-details settings intent resolve.
        shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo())
        /** The user answers the permission dialog; returns the screens started then. */
        fun userAnswers(granted: Boolean, askAgain: Boolean): List<Intent> {
            // Every round posts openCamera with id 1, and the permission request runs in
            // utilcode's UtilsTransActivity.
            js(1, "openCamera", """{"type":"photo"}""")
            val dialog = started(UtilsTransActivity::class.java)
            val request = shadowOf(dialog).lastRequestedPermission
            // Compared sorted, so the order of the request does not matter.
            assertEquals(asked.sorted(), request.requestedPermissions.sorted())
            if (granted) shadowOf(app).grantPermissions(*asked)
            asked.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, askAgain) }
            // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
            dialog.onRequestPermissionsResult(request.requestCode, asked, IntArray(3) { if (granted) 0 else -1 })
            idle()
            // Drains every screen started after the answer.
            return generateSequence { shadowOf(app).nextStartedActivity }.toList()
        }
        val camera = { started: List<Intent> -> started.any { it.component?.className == CameraActivity::class.java.name } }
        // Denied while a rationale may still be shown: a failure toast and no camera.
        assertFalse(camera(userAnswers(granted = false, askAgain = true)))
        assertEquals("获取权限失败", toast())
        // Denied with no rationale counts as permanent, and the settings page opens instead of the
        // camera.
        val started = userAnswers(granted = false, askAgain = false)
        assertEquals("被永久拒绝授权，请手动授予权限", toast())
        assertTrue(started.any { it.filterEquals(settings) } && !camera(started))
        // Once granted, the camera screen starts.
        assertTrue(camera(userAnswers(granted = true, askAgain = false)))
    }
}
