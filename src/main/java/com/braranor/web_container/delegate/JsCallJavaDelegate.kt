/*
 * Implements the JsCallJavaActions bridge for a WebPageFragment's page. Each method takes a JSON
 * string of parameters, usually screened by isJsonData and read with JSONObject or GsonUtils, and
 * either returns a hand-built JSON-like reply or starts a native action. Navigation goes through
 * PageRouter with a NativePageRegister page name, and key-value storage goes through SPUtils
 * stores named by a "domain" field. Host-specific features are forwarded to the
 * NativeSpecialAction registered in the companion object by initSpecialActions, and view work is
 * posted to the main thread with runOnUiThread or a main-looper Handler. File previews download
 * through FileDownloader into the shared queueTarget listener, which posts progress on LiveDataBus
 * and then opens the file.
 */
package com.braranor.web_container.delegate

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.amap.api.maps.model.LatLng
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.talderex.lib_offline_res_match.consts.CommConst
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.util.DownloadUtil
import com.talderex.lib_offline_res_match.util.Md5Utils
import com.tencent.smtt.sdk.QbSdk
import com.braranor.web_container.R
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.bean.GetLocationEntity
import com.braranor.web_container.bean.PreviewFileEntity
import com.braranor.web_container.bean.SaveClipBoardEntity
import com.braranor.web_container.bean.UploadBean
import com.braranor.web_container.commu.JumpLinkHelper
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.core.WebPageStyle
import com.braranor.web_container.core.X5WebView
import com.braranor.web_container.inters.JsCallJavaActions
import com.braranor.web_container.page.CameraBean
import com.braranor.web_container.page.NativePlayVideoBean
import com.braranor.web_container.page.NativeWebViewActivity
import com.braranor.web_container.page.map.SelectMapPointBean
import com.braranor.web_container.router.NativePageRegister
import com.braranor.web_container.router.PageRouter
import com.braranor.web_container.util.ActivityStackUtil
import com.braranor.web_container.util.FileSaveUtil
import com.braranor.web_container.util.FileUploadUtil
import com.braranor.web_container.util.GlideEngine
import com.braranor.web_container.util.ImgUtil
import com.braranor.web_container.util.MapUtils
import com.braranor.web_container.util.ThirdAppCaller
import com.braranor.web_container.view.map.CustomPopWindow
import com.braranor.web_container.view.map.DataWithActionBean
import com.braranor.web_container.view.map.OpenMapAdapter
import com.ixmeto.filepicker.FilePickerActivity
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch

import org.json.JSONObject

/**
 * Keeps the fragment for its whole life. mWebView is read from it once in init, so the fragment's
 * webView must exist when this delegate is constructed.
 */
class JsCallJavaDelegate(private val webPageFragment: WebPageFragment) : JsCallJavaActions {

    private val TAG = "JsCallJavaDelegate"
    /**
     * Set by openMapApp when it shows the map-choice popup, and read by the list entries and the
     * empty_space click to dismiss it. Only the most recent popup is kept.
     */
    private var mListPopWindow: CustomPopWindow? = null
    /**
     * Assigned once in init from the fragment and used only by reloadPage.
     */
    private val mWebView: X5WebView
    /**
     * Forwards to the registered NativeSpecialAction and always returns null, whatever that call
     * returns. Nothing happens if initSpecialActions has not been called.
     */
    override fun callAppUpdate(mapString: String): Any? {
        nativeSpecialActions?.run {
            callAppUpdate(mapString)
        }
        return null
    }

    /**
     * Expects {"start": Int, "images": [...]}, e.g. {"start":1,"images":["a","b"]} calls
     * showImageBrowser(1, ["a","b"]). Each array element is converted with toString. getInt and
     * getJSONArray throw JSONException when a key is missing, and the host activity must be a
     * BaseActivity or the cast throws.
     */
    override fun imageBrowser(mapParams: String) {
        webPageFragment.activity?.run {
            this as BaseActivity
            if (isJsonData(mapParams)) {
                val json = JSONObject(mapParams)
                val start = json.getInt("start")
                val jsonArray = json.getJSONArray("images")
                val images = mutableListOf<String>()
                for (i in 0 until jsonArray.length()) {
                    val url = jsonArray.get(i).toString()
                    images.add(url)
                }

                (this as BaseActivity).showImageBrowser(start, images)
            }
        }
    }

    /**
     * 生物认证：弹出系统的指纹/面容验证，等用户验证完（在子线程里调用），返回 "success"、"cancel"（点了取消）或系统给出的失败原因
     */
    fun biologicalAuthentication(mapParams: String): String {
        // Returns an empty string when the fragment is detached, and "unsupported" below API 28,
        // where BiometricPrompt and mainExecutor are not available.
        val activity = webPageFragment.activity ?: return ""
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "unsupported"
        var result = ""
        // The latch blocks the caller until one callback fires. Because the prompt is shown on the
        // UI thread, this method must be called off the main thread, as its doc says. On the main
        // thread, await would block the thread that has to deliver the callback.
        val done = CountDownLatch(1)
        activity.runOnUiThread {
            val prompt = BiometricPrompt.Builder(activity)
                    .setTitle("身份验证")
                    .setNegativeButton("取消", activity.mainExecutor) { _, _ ->
                        result = "cancel"
                        done.countDown()
                    }
                    .build()
            // Success and error both count the latch down, and countDown/await make the write to
            // result visible to the waiting thread. onAuthenticationFailed is not overridden, so a
            // rejected attempt leaves the prompt open and the caller waits until success, cancel
            // or an error.
            prompt.authenticate(CancellationSignal(), activity.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(authResult: BiometricPrompt.AuthenticationResult) {
                    result = "success"
                    done.countDown()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    result = errString.toString()
                    done.countDown()
                }
            })
        }
        done.await()
        return result
    }

    /**
     * Clears every key in the SPUtils store named by "domain". The two logs record the entry count
     * before and after, so the second one should show 0.
     */
    override fun clearDomain(mapParams: String) {
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val domain = json.getString("domain")

            SPUtils.getInstance(domain).run {
                Log.d("clearDomain", "before-${all.size}");
                clear()
                Log.d("clearDomain", "after-${all.size}");
            }
        }
    }

    /**
     * Saves files under ume/download in external storage and creates the directory on first use.
     * The result is posted on the "on_file_download_succ" channel: the saved path on success and
     * an empty string on failure, so listeners tell the two apart by emptiness. Progress is
     * ignored.
     */
    override fun download(mapParam: String) {
        webPageFragment.activity?.run {
            this as BaseActivity
            if (isJsonData(mapParam)) {
                val dirFile = File(Environment.getExternalStorageDirectory().absolutePath + "/ume/download")
                if (!dirFile.exists()) {
                    dirFile.mkdirs()
                }

                // get throws JSONException when "url" is absent. The check below catches only an
                // empty value.
                val url = JSONObject(mapParam).get("url").toString()
                if (TextUtils.isEmpty(url)) {
                    ToastUtils.showShort("下载地址无效")
                    // Because run is inline, this return leaves download itself, not just the
                    // lambda.
                    return
                }

                DownloadUtil.get()?.download(url, dirFile.absolutePath, object : DownloadUtil.OnDownloadListener {

                    override fun onDownloadSuccess(savePath: String, fileType: String) {
                        ToastUtils.showLong("下载成功，文件保存在 $savePath")
                        LiveDataBus.get().getAliveOwnerChannel<String>("on_file_download_succ").postValue(savePath)
                    }

                    override fun onDownloading(progress: Int) {}
                    override fun onDownloadFailed(filePath: String) {
                        ToastUtils.showLong("下载失败")
                        LiveDataBus.get().getAliveOwnerChannel<String>("on_file_download_succ").postValue("")
                    }
                })
            }
        }
    }

    /**
     * Builds the reply by hand with an unquoted key, e.g. {version:"1.2.0"}. This is JavaScript
     * literal syntax, which a strict JSON parser rejects.
     */
    override fun getAppInfo(mapParams: String): String {
        return "{version:\"" + AppUtils.getAppVersionName() + "\"}"
    }

    /**
     * Returns the bare version code as a decimal string, not wrapped in an object. mapParams is
     * not read.
     */
    override fun getAppVersion(mapParams: String): String {
        return AppUtils.getAppVersionCode().toString()
    }

    /**
     * Reads only the first item of the primary clip and returns it through Gson as {"content":
     * ...}. An empty string comes back only when the fragment has no activity.
     */
    override fun getClipboardContent(mapParams: String): String {
        return webPageFragment.activity?.run {
            val clipboard: ClipboardManager = application?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            val item = clip!!.getItemAt(0)
            val content = item.text.toString()
            // This run only switches the receiver. Its last expression, the JSON text, becomes the
            // value of the outer run and so the return value.
            this@JsCallJavaDelegate.run {
                val uploadBean = GsonUtils.toJson(
                        mapOf("content" to content)
                )
                uploadBean
            }
        } ?: ""
    }

    /**
     * Serialises a new DeviceInfoBean. Its field initialisers read Build and the Android ID at
     * construction, so each call reports current values.
     */
    override fun getDeviceInfo(mapParams: String): String {
        val bean = DeviceInfoBean()
        return GsonUtils.toJson(bean)
    }

    /**
     * BarUtils reports pixels, which are converted to dp before replying, e.g. 126 px at density
     * 3.0 gives {height:42}, with an unquoted key.
     */
    override fun getNavigationBarHeight(mapParams: String): String {
        val navH = SizeUtils.px2dp(BarUtils.getNavBarHeight().toFloat())

        return "{height:$navH}"
    }


    /**
     * Uses the same pixel-to-dp conversion and reply shape as getNavigationBarHeight.
     */
    override fun getStatusBarHeight(mapParams: String): String {
        val statusH = SizeUtils.px2dp(BarUtils.getStatusBarHeight().toFloat())

        return "{height:$statusH}"
    }

    /**
     * The return inside run leaves getUserInfo. The empty string is returned only when no
     * NativeSpecialAction is registered.
     */
    override fun getUserInfo(mapParams: String): String {
        nativeSpecialActions?.run {
            return GsonUtils.toJson(userInfo)
        }

        return ""
    }

    /**
     * getString yields an empty string for a missing key, so missing and empty values both come
     * back as {value:''}. The value is always single-quoted here. Use getValueSupportObject to get
     * stored JSON back unquoted.
     */
    override fun getValue(mapParams: String): String {
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val domain = json.getString("domain")
            val key = json.getString("key")

            val value = SPUtils.getInstance(domain).getString(key)
            return "{value:'$value'}"
        }

        return ""
    }

    override fun getValueSupportObject(mapParams: String): String {
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val domain = json.getString("domain")
            val key = json.getString("key")

            val value = SPUtils.getInstance(domain).getString(key)
            // The value is unquoted when checkJsonContentIsObject can parse it as an object or
            // array, and single-quoted otherwise. For example, a stored {"a":1} gives
            // {value:{"a":1}}, while a stored abc or an empty value gives {value:'abc'} or
            // {value:''}.
            return if (checkJsonContentIsObject(value)) "{value:$value}" else "{value:'$value'}"
        }

        return ""
    }


    /**
     * 隐藏软键盘
     */
    override fun hideKeyboard(mapParams: String) {
        // Does nothing when the fragment has no activity.
        webPageFragment.activity?.run {
            KeyboardUtils.hideSoftInput(this)
        }
    }

    /**
     * 跳转原生地图选点界面
     */
    override fun locationMapSelect(mapParams: String): String {
        // Reads only "radius", as a string that is empty when missing, and passes it to the native
        // point-picker page. The chosen point is not returned through this call, which always
        // returns an empty string.
        if (isJsonData(mapParams)) {
            val radius = JSONObject(mapParams).optString("radius")
            val router = PageRouter
            val param = NativePageRegister.PrePageName.NATIVE_MAP_SELECTED_POINT.name
            router.openPageByUrl("sample://nativePage", router.generateParamMap(param, SelectMapPointBean(radius)))
        }
        return ""
    }

    /**
     * 拨打电话
     */
    override fun makePhoneCall(mapParams: String) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. getString throws when "phoneNo" is missing, and nothing happens when the
        // fragment is detached.
        webPageFragment.activity?.run {
            if (isJsonData(mapParams)) {
                val json = JSONObject(mapParams)
                val phoneNo = json.getString("phoneNo")
                val intent = Intent(Intent.ACTION_DIAL)
                val data = Uri.parse("tel:$phoneNo")
                intent.data = data
                startActivity(intent)
            }
        }
    }

    /**
     * 跳转登录页面
     */
    override fun needLogin() {
        // Handled entirely by the fragment's javaCallFlutterDelegate, and no parameters are passed
        // along.
        webPageFragment.javaCallFlutterDelegate.needLogin()
    }

    /**
     * 打开第三方APP
     */
    override fun openApp(mapParams: String) {
        // Checking context first keeps requireContext below from throwing on a detached fragment.
        // The package id comes from "packageId", and getString throws if it is absent.
        if (webPageFragment.context != null) {
            if (isJsonData(mapParams)) {
                val json = JSONObject(mapParams)
                val packageId = json.getString("packageId")
                ThirdAppCaller.checkAndOpen(webPageFragment.requireContext(), packageId)
            }
        }
    }

    /**
     * 通过浏览器打开网站或APP
     */
    override fun openBrowser(mapParams: String): String {
        // Starts the activity from the ContextDep application context rather than an activity,
        // which is why FLAG_ACTIVITY_NEW_TASK is added. Unlike most methods here, it works even
        // when the fragment is detached.
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val openUrl = json.optString("url")
            val action = "android.intent.action.VIEW"
            val uri = Uri.parse(openUrl)
            val intent = Intent(action, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ContextDep.context().startActivity(intent)
        }

        return ""
    }

    /**
     * 调取相机
     */
    override fun openCamera(mapParams: String) {
        Log.d("openCameraTag", "1")
        if (webPageFragment.context != null) {
            Log.d("openCameraTag", "2")
            // Gson parses the raw string with no isJsonData check. Keys missing from the input
            // keep OpenCameraParamBean's defaults. Note that CameraBean takes type,
            // videoMaxSecond, quality in that order, e.g. {"type":"video"} becomes
            // CameraBean("video", 20, "").
            val bean = GsonUtils.fromJson(mapParams, OpenCameraParamBean::class.java)
            Log.d("openCameraTag", "3")
            val router = PageRouter
            val param = NativePageRegister.PrePageName.NATIVE_CAMERA_PAGE.name
            router.openPageByUrl("sample://nativePage", router.generateParamMap(param, CameraBean(
                    bean.type,
                    bean.videoMaxSecond,
                    bean.quality
            )))
        }
    }

    /**
     * 打开地图应用
     */
    override fun openMapApp(mapParams: String): String {
        webPageFragment.activity?.run {
            val bean = GsonUtils.fromJson(mapParams, GetLocationEntity::class.java)

            runOnUiThread {
                val dropListView = LayoutInflater.from(this).inflate(R.layout.pop_list, null) as View
                // Must run before the popup is shown so the list and its dismiss actions are in
                // place. Note the argument order: longitude first, then latitude.
                handleListView(dropListView, bean.longitude.toDouble(), bean.latitude.toDouble())
                val customPopWindow = CustomPopWindow.PopupWindowBuilder(this)
                        .setView(dropListView)
                        .enableOutsideTouchableDissmiss(true)
                        .setAnimationStyle(R.style.CustomPopWindowStyle)
                        .size(-1, -1)
                        .create()

                // showAtLocation returns the window, which is kept in mListPopWindow so the list
                // entries and empty_space can dismiss it later.
                mListPopWindow = customPopWindow.showAtLocation(
                        window.decorView, Gravity.BOTTOM, 0, 0)
            }
        }

        return ""
    }

    /**
     * 打开相册
     */
    override fun openPhoto(mapParams: String) {
        // type picks the media filter: "photo" shows images only, "video" shows videos only with
        // an optional duration cap, and "all" or any other value keeps ofAll.
        LogUtils.dTag("openPhotoTag", "准备打开相册:$mapParams")
        val bean = GsonUtils.fromJson(mapParams, OpenPhotoParamBean::class.java)
        var chooseMode = PictureMimeType.ofAll()
        var maxVideoSelectNum = 0
        when (bean.type) {
            "all" -> {
                chooseMode = PictureMimeType.ofAll()
            }

            "photo" -> {
                chooseMode = PictureMimeType.ofImage()
            }

            "video" -> {
                chooseMode = PictureMimeType.ofVideo()
                // Only video mode reads videoMaxSecond. It is 20 when the key is absent, because
                // of the bean's default.
                maxVideoSelectNum = bean.videoMaxSecond
            }
        }
        // maxCount arrives as a string. parseInt throws NumberFormatException for the default ""
        // or any non-number. For example, "9" allows nine picks.
        val max = Integer.parseInt(bean.maxCount)
        // The selector is created on the fragment, so its result is delivered to the fragment with
        // request code 188.
        PictureSelector.create(this.webPageFragment)
                .openGallery(chooseMode)
                .isCamera(false)
                .imageEngine(GlideEngine.createGlideEngine())//图片加载方式
                .maxSelectNum(max)
                .apply {
                    run {
                        // The duration limit is applied only in video-only mode with a positive
                        // value, e.g. {"type":"video","videoMaxSecond":15} limits videos to 15
                        // seconds.
                        if ((maxVideoSelectNum > 0) && (chooseMode == PictureMimeType.ofVideo())) {
                            videoMaxSecond(maxVideoSelectNum)
                        }
                    }
                }.forResult(188)

    }

    /**
     * 打开系统设置
     */
    override fun openSysSetting(mapParams: String) {
        // Opens this app's details page in system settings. Parameters are ignored.
        AppUtils.launchAppDetailsSettings()
    }

    /**
     * 打开指定小程序
     */
    fun openWxMiniProgram(mapParams: String) {
        // Does nothing when no NativeSpecialAction is registered.
        nativeSpecialActions?.run { openWxMiniProgram(mapParams) }
    }

    /**
     * 播放视频
     */
    override fun playVideo(mapParams: String) {
        // Missing "name", "url" or "coverImage" become empty strings through optString. The three
        // values reach the native player as title, url and cover, in that order.
        if (webPageFragment.context != null) {
            if (isJsonData(mapParams)) {
                val json = JSONObject(mapParams)
                val title = json.optString("name")
                val url = json.optString("url")
                val coverImage = json.optString("coverImage")
                val router = PageRouter
                val param = NativePageRegister.PrePageName.NATIVE_PLAY_VIDEO.name
                router.openPageByUrl("sample://nativePage", router.generateParamMap(param, NativePlayVideoBean(
                        title, url, coverImage
                )))
            }
        }
    }

    /**
     * 返回上一页
     */
    override fun popBack(mapParams: String) {
        // Finishes the host activity. It must be a NativeWebViewActivity, or the cast throws
        // ClassCastException.
        if (webPageFragment.activity != null) {
            webPageFragment.activity?.run {
                this as NativeWebViewActivity
                finish()
            }
        }
    }

    /**
     * 弹出到某个页面
     */
    override fun popBackTo(mapParams: String) {
        // Makes two passes over the stack. The first checks that some NativeWebViewActivity has
        // exactly this url and returns without closing anything otherwise. The second finishes
        // every NativeWebViewActivity met before the match. For example, iterating [P1, P2, P3]
        // where P3 matches finishes P1 and P2. Activities of other types are skipped and stay
        // open.
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val url = json.getString("url")
            val stack = ActivityStackUtil.getCurrentStack()
            var canPop = false
            for (activity in stack) {
                if (activity is NativeWebViewActivity) {
                    if (activity.url == url) {
                        canPop = true
                        break
                    }
                }
            }

            if (canPop.not()) return
            for (activity in stack) {
                if (activity is NativeWebViewActivity) {
                    if (activity.url == url) {
                        break
                    } else {
                        activity.finish()
                    }
                }
            }
        }
    }

    /**
     * 弹回栈底
     */
    override fun popRoot(mapParams: String) {
        // Finishes the current activity, then every stack entry ahead of the last element, which
        // is the only one kept. The outcome depends on the order getCurrentStack returns.
        webPageFragment.activity?.finish()
        val stack = ActivityStackUtil.getCurrentStack()
        for (activity in stack) {
            if (activity != stack.last()) {
                activity.finish()
            } else {
                return
            }
        }
    }

    /**
     * http and https URLs are downloaded into the app's private files directory and opened when
     * queueTarget reports completion. Any other URL that java.net.URL accepts is opened directly
     * from its path. A string that URL rejects is dropped without any message, because the
     * exception is swallowed and obj stays null.
     */
    override fun previewFile(mapParams: String) {
        webPageFragment.activity?.run {
            val bean = GsonUtils.fromJson(mapParams, PreviewFileEntity::class.java)
            val dirFile = File(ContextDep.context().filesDir.absolutePath + "/ume/download")
            if (!dirFile.exists()) {
                dirFile.mkdirs()
            }

            val url = bean.url
            var obj: URL? = null
            try {
                obj = URL(url)
            } catch (e: Exception) {
            }
            obj?.let {
                // The extension runs from the last dot of the URL path, e.g. /docs/report.pdf
                // gives .pdf. The path must contain a dot, because lastIndexOf returns -1
                // otherwise and substring throws.
                val fileType = it.path.substring(it.path.lastIndexOf("."))
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    val fileName = url.substring(url.indexOf("/") + 1)
                    val downloadFileName = Md5Utils.getMD5(fileName) + fileType
                    val task = FileDownloader.getImpl().create(url)
                    // Limits progress callbacks to 20 per task, so the on_file_downloading channel
                    // gets about that many progress posts at most.
                    task.setCallbackProgressTimes(20)
                    task.setPath("${dirFile.absolutePath}/$downloadFileName")
                    task.setListener(queueTarget)
                    // Adds the task to the queue bound to queueTarget. start(queueTarget, false)
                    // then starts that queue in non-serial mode. Every preview shares this one
                    // listener.
                    task.asInQueueTask().enqueue()
                    FileDownloader.getImpl().start(queueTarget, false)
                } else {
                    realPreviewFile(it.path)
                }
            }
        }
    }

    /**
     * Passes the url to JumpLinkHelper through overrideUrlLoading on the UI thread, with
     * ifFromPushAction set to true.
     */
    override fun pushPage(mapParams: String) {
        webPageFragment.activity?.run {
            if (isJsonData(mapParams)) {
                val json = JSONObject(mapParams)
                val linkUrl = json.getString("url")
                runOnUiThread {
                    overrideUrlLoading(linkUrl, true)
                }
            }
        }
    }

    /**
     * 重新加载页面
     */
    override fun reloadPage(mapParams: String) {
        LogUtils.dTag("reloadPageTag", "reloadPage 到了")
        // Posted to the UI thread like the other view updates here. Does nothing when the fragment
        // is detached.
        webPageFragment.activity?.runOnUiThread { mWebView.reload() }
    }

    /**
     * Reads the value before removing it so the reply carries the old value, e.g. a stored abc
     * gives {value:'abc'}. A missing key gives {value:''}.
     */
    override fun removeValueFor(mapParams: String): String {
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val domain = json.getString("domain")
            val key = json.getString("key")
            val value = SPUtils.getInstance(domain).getString(key)
            SPUtils.getInstance(domain).remove(key)
            return "{value:'$value'}"
        }

        return ""
    }

    /**
     * 替换当前页面
     */
    override fun replaceCurrent(mapParams: String) {
        // Stores the whole parameter string, not a field from it, in the shared toOpenUrl, then
        // finishes without an animation. popToOpenUrl hands this value out once and clears it.
        webPageFragment.activity?.run {
            toOpenUrl = mapParams
            Log.d("FlutterBoost_singleton", "replaceCurrent:" + toOpenUrl)
            finish()
            // 取消activity进入、退出时默认的动画效果.
            overridePendingTransition(0, 0)
        }
    }

    fun requestWxPay(mapParams: String) {
        nativeSpecialActions?.run { requestWxPay(mapParams) }
    }

    /**
     * Copies "content" to the clipboard under a fixed label and echoes it back as {"content":
     * ...}. Returns an empty string when the fragment is detached.
     */
    override fun saveClipboardContent(mapParams: String): String {
        return webPageFragment.activity?.run {
            val bean = GsonUtils.fromJson(mapParams, SaveClipBoardEntity::class.java)
            val clipboard: ClipboardManager = application?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Label", bean.content)
            clipboard.setPrimaryClip(clip)
            this@JsCallJavaDelegate.run {
                val uploadBean = GsonUtils.toJson(
                        mapOf("content" to bean.content)
                )
                uploadBean
            }
        } ?: ""
    }

    // js调java方法保存数据并返回文件路径
    override fun saveData(mapParam: String): String {

        // "data" must be comma-separated decimal byte values from 0 to 255, e.g. "1, 2, 255"
        // becomes the bytes 1, 2, -1 as signed Byte. The file goes into the cache directory under
        // ume/byteDataFile.
        if (isJsonData(mapParam)) {
            // 目录
            val dirFile =
                    File(ContextDep.context().cacheDir.toString() + "/ume/byteDataFile")
            // 如果目录不存在就创建
            if (!dirFile.exists()) {
                dirFile.mkdirs()
            }

            val json = JSONObject(mapParam)

            val byteString = json.get("data").toString()

            // The name defaults to _default.png. The current millisecond time is put in front of
            // it, so a.png becomes <millis>a.png.
            var fileName = json.optString("name", "_default.png")

            val path = dirFile.toString() + "/" + System.currentTimeMillis() + fileName

            val newFilePath = File(path);

            // Names that leave the directory after canonicalisation, such as ones containing ../,
            // make the method return an empty string before anything is written.
            if (!newFilePath.canonicalPath.startsWith(dirFile.canonicalPath + File.separator)) {
                return ""
            }

            // If any element is not a valid UByte, the exception is only printed, and the initial
            // 1024 zero bytes are written instead of the data.
            var dataBytes = UByteArray(1024);
            try {
                // 将字符串数组转换为字节数组
                val byteStringArray = byteString.split(',')
                dataBytes = UByteArray(byteStringArray.size) { i ->
                    byteStringArray[i].trim().toUByte()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // append is false and force is true, so any existing file is replaced and the write is
            // forced to storage.
            FileIOUtils.writeFileFromBytesByChannel(newFilePath, dataBytes.toByteArray(), false, true);

            // Returns {"path": absolute path} through Gson. Any input that fails isJsonData gets
            // an empty string.
            var pathData = SaveDataBean(path= newFilePath.absolutePath)

            pathData.also {
                return GsonUtils.toJson(it)
            }
        }
        return ""
    }

    /**
     * The uri returned by FileSaveUtil.saveImg is posted on on_file_download_succ and also
     * returned as {path:'...'}. Returns an empty string when there is no context or the input is
     * not JSON.
     */
    override fun savePhoto(mapParams: String): String {
        webPageFragment.context?.run {
            if (isJsonData(mapParams)) {
                val json = JSONObject(mapParams)
                val url = json.getString("image")
                val uri = FileSaveUtil.saveImg(webPageFragment.requireContext(), url)
                LiveDataBus.get().getAliveOwnerChannel<String>("on_file_download_succ").postValue(uri.toString())
                return "{path:'$uri'}"
            }

            return ""
        }

        return ""
    }

    /**
     * 根据key保存
     */
    override fun saveValue(mapParams: String) {
        // getString turns numbers and nested objects into their text, so {"value":{"a":1}} stores
        // {"a":1}. getValueSupportObject can later return that text unquoted.
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val domain = json.getString("domain")
            val key = json.getString("key")
            val value = json.getString("value")
            Log.d("saveValueTag", "存进去的值是: $value")
            SPUtils.getInstance(domain).put(key, value)
        }
    }

    /**
     * 调用扫一扫
     */
    override fun scanCode(mapParams: String) {
        // 申请权限时会弹出等待框，须在主线程
        webPageFragment.activity?.runOnUiThread {
            // Opens the scanner page only after the storage permission group is granted. If it is
            // denied, a long toast is shown instead.
            AndPermission.with(webPageFragment.context).runtime().permission(*Permission.Group.STORAGE).onGranted(Action<List<String>> {
                val router = PageRouter
                val param = NativePageRegister.PrePageName.NATIVE_SCAN_QRCODE.name
                router.openPageByUrl("sample://nativePage", router.generateParamMap(param, null))
            }).onDenied(Action<List<String>> {
                Toast.makeText(webPageFragment.requireContext(), "读写sdk权限被拒绝", Toast.LENGTH_LONG).show()
            }).start()
        }
    }

    /**
     * 选择本地文件
     */
    override fun selectLocalFile(mapParams: String) {
        webPageFragment.activity?.run {
            this as BaseActivity
            if (isJsonData(mapParams)) {
                val json = JSONObject(mapParams)
                val fileExtension = json.optString("fileExtension")
                val intent = Intent(webPageFragment.activity, FilePickerActivity::class.java)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                //过滤指定文件后缀
                if (TextUtils.isEmpty(fileExtension)) {
                    intent.type = "*/*"
                } else {
                    intent.type = "*/$fileExtension"
                }
                webPageFragment.startActivityForResult(intent, 10086)
            }
        }
    }

    override fun sendRequest(mapParams: String) {
        sendRequest()
    }

    /**
     * 标题左边按钮文字
     */
    override fun setLeadingAction(mapParams: String) {
        // Updates tv_left on the UI thread. view!! means the fragment's view must still exist when
        // the post runs.
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val btnTitle = json.getString("title")
            LogUtils.dTag(TAG, "设置左边按钮字样为${btnTitle} 当前线程是${Thread.currentThread()}")
            webPageFragment.activity?.runOnUiThread {
                webPageFragment.view!!.findViewById<TextView>(R.id.tv_left).text = btnTitle ?: ""
            }
        }
    }

    override fun setPageStyle(mapParams: String) {
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            // "0" selects the navigation-bar style and "1" the mini-program style. "2", any other
            // value, or a missing type (optString gives "") all select full screen.
            when (json.optString("type") ?: "") {
                "0" -> {
                    LogUtils.dTag(TAG, "切换到通用带导航栏的样式")
                    webPageFragment.switchWebPageTitleBarStyle(WebPageStyle.NAVIGATION)
                }
                "1" -> {
                    LogUtils.dTag(TAG, "切换到小程序样式")
                    webPageFragment.switchWebPageTitleBarStyle(WebPageStyle.MINI_PROGRAM)
                }
                "2" -> {
                    LogUtils.dTag(TAG, "切换到全屏样式，没有任何原生view")
                    webPageFragment.switchWebPageTitleBarStyle(WebPageStyle.FULL_SCREEN)
                }
                else -> {
                    LogUtils.dTag(TAG, "默认值-切换到全屏样式，没有任何原生view")
                    webPageFragment.switchWebPageTitleBarStyle(WebPageStyle.FULL_SCREEN)
                }
            }
        }
    }

    /**
     * 标题title
     */
    override fun setPageTitle(mapParams: String) {
        // Same flow as setLeadingAction, but targets tv_title_mid.
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val btnTitle = json.getString("title")
            LogUtils.dTag(TAG, "设置中间按钮字样为$btnTitle")
            webPageFragment.activity?.runOnUiThread {
                webPageFragment.view!!.findViewById<TextView>(R.id.tv_title_mid).text = btnTitle ?: ""
            }
        }
    }

    /**
     * 设置状态栏字体颜色
     */
    override fun setStatusBarStyle(mapParams: String) {
        // A missing "style" passes an empty string to switchStatueBarStyle. The fragment decides
        // what each value means.
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val style = json.optString("style") ?: ""
            Log.d("setStatusBarStyleTag", style)
            webPageFragment.switchStatueBarStyle(style)
        }
    }

    /**
     * 标题右边按钮文字
     */
    override fun setTailingAction(mapParams: String) {
        // Same flow as setLeadingAction, but targets tv_right.
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val btnTitle = json.getString("title")
            LogUtils.dTag(TAG, "设置右边按钮字样为$btnTitle")
            webPageFragment.activity?.runOnUiThread {
                webPageFragment.view!!.findViewById<TextView>(R.id.tv_right).text = btnTitle ?: ""
            }
        }
    }

    /**
     * 拦截侧滑
     */
    override fun shouldBlockPopGesture(mapParams: String) {
        // Copies "isBlock" into the activity's block flag. optBoolean gives false when the key is
        // absent, so omitting it clears the flag.
        webPageFragment.activity?.run {
            this as BaseActivity
            if (isJsonData(mapParams)) {
                val json = JSONObject(mapParams)
                val ifShouldBlock = json.optBoolean("isBlock")
                block = ifShouldBlock
            }
        }
    }

    /**
     * 显示软键盘
     */
    override fun showKeyboard(mapParams: String) {
        KeyboardUtils.showSoftInput()
    }

    /**
     * 触发返回
     */
    override fun triggerBackPressed(mapParams: String) {
        (webPageFragment.activity as BaseActivity).run { runOnUiThread { onBack() } }
    }

    /**
     * 更新键盘适配规则
     */
    override fun updateKeyboardAutoAdaption(mapParams: String): String {
        // optBoolean gives false when "auto" is missing, so a bare {} turns automatic adaption
        // off.
        if (isJsonData(mapParams)) {
            val json = JSONObject(mapParams)
            val autoAdaption = json.optBoolean("auto")
            webPageFragment.setIfKeyboardAutoAdaption(autoAdaption)
        }

        return ""
    }

    /**
     * Success or failure is reported only through the callbacks. The function itself returns
     * nothing useful.
     */
    override fun upload(
        mapParams: String,
        succCallback: (url: String, name: String, size: Long) -> Unit,
        failCallback: (errMsg: String) -> Unit,
    ) {
        val bean = GsonUtils.fromJson(mapParams, UploadBean::class.java)
        // 参数里带有Authorization，日志只记录文件路径
        Log.d("uploadTag", "" + bean.path)
        val path = bean.path
        // Files that CommConst.isImage recognises, meaning it returns a non-null result, are
        // compressed by ImgUtil before upload. Other files go as they are. path, params and header
        // are all read with !!, so a missing one throws.
        val uploadPath = if (CommConst.isImage(path!!) != null) {
            ImgUtil.compressImg(path)
        } else {
            path
        }
        // The three headers come from the bean's header object, and the target object name comes
        // from params.
        return FileUploadUtil.uploadFile(
                url = bean.url,
                objectName = bean.params!!.objectName,
                filePath = uploadPath,
                headerMap = hashMapOf(
                        "Authorization" to bean.header!!.Authorization,
                        "deviceId" to bean.header!!.deviceId,
                        "appVersion" to bean.header!!.appVersion,
                ),
                succCallback = succCallback,
                failCallback = failCallback
        )
    }

    /**
     * Does nothing when no NativeSpecialAction is registered.
     */
    fun webpageShareToWx(mapParams: String) {
        nativeSpecialActions?.webpageShareToWx(mapParams)
    }

    /**
     * Checks only the outer shape: the text must start and end with matching braces or brackets.
     * For example, "{x}" passes even though it is not valid JSON, while " {}" with a leading space
     * fails. Real parse errors still show up later in JSONObject or Gson.
     */
    private fun isJsonData(jsonData: String?): Boolean {
        if (jsonData == null || jsonData.isEmpty()) {
            return false
        }

        if (jsonData.startsWith("{") && jsonData.endsWith("}")) {
            return true
        } else if (jsonData.startsWith("[") && jsonData.endsWith("]")) {
            return true
        }

        return false
    }

    /**
     * One listener shared by every preview download. It posts progress on "on_file_downloading" as
     * a fraction from 0 to 1 and opens whichever task completes.
     */
    private val queueTarget: FileDownloadListener = object : FileDownloadListener() {
        override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            Log.d("FileDownloader", "pending")
            LiveDataBus.get().getAliveOwnerChannel<Float>("on_file_downloading").postValue(0.0f)
        }

        override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            // Fraction of bytes done, e.g. 512 of 2048 gives 0.25. The division is in float, so a
            // totalBytes of 0 yields NaN or Infinity rather than an exception.
            val progress = soFarBytes * 1.0f / totalBytes
            Log.d("FileDownloader", "progress " + progress)
            LiveDataBus.get().getAliveOwnerChannel<Float>("on_file_downloading").postValue(progress)
        }

        override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
            Log.d("FileDownloader", "paused")
        }

        override fun completed(task: BaseDownloadTask) {
            Log.d("FileDownloader", "completed")
            LiveDataBus.get().getAliveOwnerChannel<Float>("on_file_downloading").postValue(1.0f)
            realPreviewFile(task.path)
        }

        override fun warn(task: BaseDownloadTask) {
            Log.d("FileDownloader", "warn")
        }

        // Errors, like warnings and pauses, are only logged and post nothing on the channel.
        override fun error(task: BaseDownloadTask, e: Throwable) {
            Log.d("FileDownloader", "error")
        }
    }

    /**
     * Always switches to the main looper before calling QbSdk.openFileReader, because it is
     * reached from previewFile and from download callbacks. The outcome goes only to
     * RealPreviewFileCallback.
     */
    private fun realPreviewFile(filePath: String) {
        Handler(Looper.getMainLooper()).post {
            QbSdk.openFileReader(ContextDep.context(), filePath, null, RealPreviewFileCallback)
        }
    }

    /**
     * Sets up the popup list: a vertical LinearLayoutManager and an OpenMapAdapter filled from
     * listDataWithAction.
     */
    private fun handleListView(view: View, mLng: Double, mLat: Double) {
        // Tapping the empty area outside the list dismisses the popup.
        view.findViewById<View>(R.id.empty_space).setOnClickListener {
            mListPopWindow?.run { dissmiss() }
        }
        val listView = view.findViewById<RecyclerView>(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(webPageFragment.activity)
        layoutManager.orientation = RecyclerView.VERTICAL
        listView.layoutManager = layoutManager
        val adapter = OpenMapAdapter()

        adapter.setData(listDataWithAction(mLng, mLat))
        listView.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * Returns false without navigating when the fragment is detached. Otherwise JumpLinkHelper
     * handles the url and its result is returned.
     */
    private fun overrideUrlLoading(url: String, ifFromPushAction: Boolean = false): Boolean {
        return if (webPageFragment.activity != null) {
            JumpLinkHelper.getInstance()!!.onJumpResult(webPageFragment, url, this, ifFromPushAction)
        } else {
            false
        }
    }

    /**
     * Builds four entries in a fixed order: three map-app launchers that open at the point and
     * then dismiss the popup, and a final cancel entry that only dismisses. LatLng takes latitude
     * first, the reverse of this method's parameter order.
     */
    private fun listDataWithAction(
        mLng: Double,
        mLat: Double,
    ): List<DataWithActionBean> {
        val listData = mutableListOf<DataWithActionBean>()
        val latLng = LatLng(mLat, mLng)
        listData.add(DataWithActionBean("高德地图") {
            MapUtils.openGaodeMap(webPageFragment.activity, latLng, "")
            mListPopWindow?.run { dissmiss() }
        })

        listData.add(DataWithActionBean("百度地图") {
            MapUtils.openBaiduMap(webPageFragment.activity, latLng, "")
            mListPopWindow?.run { dissmiss() }
        })

        listData.add(DataWithActionBean("腾讯地图") {
            MapUtils.openTentcentMap(webPageFragment.activity, latLng, "")
            mListPopWindow?.run { dissmiss() }
        })

        listData.add(DataWithActionBean("取消") {
            mListPopWindow?.run { dissmiss() }
        })
        return listData
    }

    /**
     * Returns true when Gson can parse the text as a JSON object into a map or as an array into a
     * list, and parse exceptions are swallowed. Plain text such as abc returns false, and so does
     * an empty string, for which Gson returns null.
     */
    private fun checkJsonContentIsObject(jsonContent: String?): Boolean {
        Log.d("saveValueTag", "取出来的值是: $jsonContent")
        var map: Map<*, *>? = null
        try {
            map = GsonUtils.fromJson(jsonContent, MutableMap::class.java)
        } catch (e: Exception) {
        }

        if (map == null) {
            Log.d("saveValueTag", "不能正常在换成map")
        }

        var list: MutableList<*>? = null

        try {
            list = GsonUtils.fromJson(jsonContent, MutableList::class.java)
        } catch (e: Exception) {
        }

        return map != null || list != null
    }

    private fun sendRequest() {
    }

    /**
     * Features the host app must supply. The single instance is set by initSpecialActions, and
     * every forwarding method does nothing until then.
     */
    interface NativeSpecialAction {
        // 当前用户信息
         val userInfo: Any?

         fun popRoot()

         fun callAppUpdate(mapString: String): Any?

         fun webpageShareToWx(mapParams: String): Any?

         fun textShareToWx(mapParams: String): Any?

         fun imageShareToWx(mapParams: String): Any?

         fun openWxMiniProgram(mapParams: String): Any?

         fun requestWxPay(mapParams: String): Any?
    }

    /**
     * All six fields are filled at construction and serialised by Gson under their property names.
     */
    class DeviceInfoBean {
        /**
         * The negation of the isEmulator check below.
         */
        var isPhysicalDevice: Boolean = !isEmulator()
        /**
         * The Android ID, or an empty string when the lookup throws or returns null.
         */
        var identifierForVendor = getAndroidId()
        var localizedModel: String = Build.BRAND
        var systemName: String = "android"
        var model: String? = Build.MODEL
        var systemVersion: String = Build.VERSION.RELEASE

        @SuppressLint("HardwareIds")
        fun getAndroidId(): String {
            return try {
                Settings.Secure.getString(
                        ContextDep.context().contentResolver,
                        Settings.Secure.ANDROID_ID
                ) ?: ""
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Returns true when brand and device both start with generic, or when any one of the
         * listed fingerprint, hardware, model, manufacturer or product markers matches. Because
         * PRODUCT.contains("sdk") is one of them, any product name containing sdk counts.
         */
        fun isEmulator(): Boolean {
            return (Build.BRAND
                    .startsWith("generic") && Build.DEVICE
                    .startsWith("generic")
                    || (Build.FINGERPRINT
                    .startsWith("generic") || Build.FINGERPRINT
                    .startsWith("unknown") || Build.HARDWARE
                    .contains("goldfish") || Build.HARDWARE
                    .contains("ranchu") || Build.MODEL
                    .contains("google_sdk") || Build.MODEL
                    .contains("Emulator") || Build.MODEL
                    .contains("Android SDK built for x86") || Build.MANUFACTURER
                    .contains("Genymotion") || Build.PRODUCT
                    .contains("sdk_google") || Build.PRODUCT
                    .contains("google_sdk") || Build.PRODUCT
                    .contains("sdk") || Build.PRODUCT
                    .contains("sdk_x86") || Build.PRODUCT
                    .contains("vbox86p") || Build.PRODUCT
                    .contains("emulator") || Build.PRODUCT
                    .contains("simulator")))
        }
    }

    /**
     * Gson input for openCamera. Every parameter has a default, so missing keys keep it, e.g. no
     * videoMaxSecond means 20.
     */
    data class OpenCameraParamBean(
            val type: String = "",
            val quality: String = "",
            val videoMaxSecond: Int = 20
    )

    // 定义一个数据类 SaveDataBean
    data class SaveDataBean(val path: String)
    /**
     * Gson input for openPhoto. maxCount is a string that openPhoto parses into the selection
     * limit.
     */
    data class OpenPhotoParamBean(
            val type: String = "",
            val maxCount: String = "",
            val videoMaxSecond: Int = 20
    )

    /**
     * State shared by every delegate instance: the registered special actions and the pending
     * replacement URL.
     */
    companion object {
        private var nativeSpecialActions: NativeSpecialAction? = null

        /**
         * Replaces any earlier registration. It must be called before pages use the forwarding
         * methods for them to do anything.
         */
        fun initSpecialActions(
                nativeSpecialActions: NativeSpecialAction,
        ) {
            this.nativeSpecialActions = nativeSpecialActions
        }

        /**
         * Written by replaceCurrent with the raw parameter string.
         */
        var toOpenUrl: String? = null

        /**
         * Read once: returns the stored value, or an empty string if there is none, and clears it,
         * so a second call returns empty.
         */
        fun popToOpenUrl(): String {
            val url = toOpenUrl
            toOpenUrl = null
            return url ?: ""
        }
    }

    /**
     * Reads the fragment's webView once at construction and keeps that instance for reloadPage.
     */
    init {
        mWebView = webPageFragment.webView
    }
}
