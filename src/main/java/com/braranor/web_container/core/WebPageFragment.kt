/*
 * Hosts a web page in an X5 WebView and connects it to native features. The page comes from a URL,
 * or from inline HTML that is written to a temp file and registered as an offline page. Requests
 * are served from offline packages or the response cache when possible. The page posts JSON to the
 * "XSBridge" interface, and jsCallJava routes each message in three stages: MethodInterceptor's
 * table, then a chain of deal* handlers, then reflection on JsCallJavaDelegate. Answers go back
 * through XSBridge.Core.callbackJs, keyed by the request id. Requests that finish later are kept
 * in fields and answered from onActivityResult or LiveDataBus observers. Native-initiated
 * javaCallJs calls are queued until onPageFinished marks the WebView ready.
 */
package com.braranor.web_container.core

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.luck.picture.lib.PictureSelector
import com.talderex.lib_offline_res_match.bean.RefreshBean
import com.talderex.lib_offline_res_match.consts.CommConst
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.core.controller.ResMatchController
import com.talderex.lib_offline_res_match.core.util.OfflinePkgSaveSpUtil
import com.talderex.lib_offline_res_match.livedatabus.LiveDataBus
import com.talderex.lib_offline_res_match.util.DownloadUtil
import com.talderex.lib_offline_res_match.util.LogOutputUtil
import com.talderex.lib_offline_res_match.util.ThreadPool
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.braranor.web_container.R
import com.braranor.web_container.base.BaseActivity
import com.braranor.web_container.base.BaseFragment
import com.braranor.web_container.bean.BiologicalAuthenticationResult
import com.braranor.web_container.bean.GetLocationEntity
import com.braranor.web_container.bean.JavaCallJsDataFormat
import com.braranor.web_container.bean.JsCallJavaDataFormat
import com.braranor.web_container.bean.JsCallJavaInputFormat
import com.braranor.web_container.bean.SaveVideoSuccessResult
import com.braranor.web_container.bean.UploadFileEntity
import com.braranor.web_container.bean.UploadSuccessBean
import com.braranor.web_container.commu.JumpLinkHelper
import com.braranor.web_container.delegate.FlutterCallJavaDelegate
import com.braranor.web_container.delegate.JavaCallFlutterDelegate
import com.braranor.web_container.delegate.JavaCallJsDelegate
import com.braranor.web_container.delegate.JsCallJavaDelegate
import com.braranor.web_container.inters.BridgeAction
import com.braranor.web_container.inters.FlutterCallJavaActions
import com.braranor.web_container.inters.JavaCallFlutterActions
import com.braranor.web_container.inters.JavaCallJsActions
import com.braranor.web_container.inters.JsCallJavaActions
import com.braranor.web_container.page.OpenCameraResultBean
import com.braranor.web_container.util.Base64Util
import com.braranor.web_container.util.ImgUtil
import com.braranor.web_container.util.ReflectUtil
import com.braranor.web_container.view.LoadingProgress
import com.ixmeto.filepicker.PickerManager
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpMethod

import org.json.JSONObject

/**
 * The initUrl parameter becomes oriUrl, and style holds a WebPageStyle value that
 * initTitleBarStyle and the keyboard listener compare against. A non-empty htmlContent makes
 * initWebView save the HTML to a file and still load oriUrl, so the offline matcher serves the
 * saved file. The framework uses the no-arg constructor when it recreates the fragment, which
 * passes an empty url; onCreate then restores oriUrl from the saved bundle.
 */
@SuppressLint("InflateParams")
class WebPageFragment(
    initUrl: String,
    private var style: Int = WebPageStyle.FULL_SCREEN.value,
    private var htmlContent: String = ""
) : BaseFragment(), BridgeAction {

    /**
     * These settings live in the companion, so every instance shares them. Hosts must set them
     * before a fragment builds its views: initWebViewJsBride reads flutterChannelHandler once, and
     * initEventLis reads the right-button fields once.
     */
    companion object {
        // 日志标签
        private const val TAG = "webPageFragmentTag"

        /**
         * Hosts replace this lambda to supply a token; the default supplies an empty string.
         */
        var tokenAction: () -> String = {
            // 获取token回调，给网页传token
            ""
        }

        // 启用缓存动态响应资源
        var enableCacheDynamicRes: Boolean = true

        // 标题栏自定义图片链接
        var rightCustomImgBtnUrl: String? = null

        // 标题栏自定义图片按钮回调
        var rightCustomImgBtnEvent: (() -> Unit)? = null

        // 标题栏自定义图片按钮回调(全局生效)
        var globalRightCustomImgBtnEvent: (() -> Unit)? = null

        // 网页发起请求用的 okhttp 客户端
        val httpClient: OkHttpClient by lazy { OkHttpClient() }

        // 自定义 flutter 通道桥对象
        var flutterChannelHandler: FlutterChannelHandler? = null
    }

    //region 属性 | 依赖 | 子类

    // region 属性

    /**
     * 正在加载的url
     */
    internal var oriUrl = initUrl

    /**
     * 启用内置加载框
     */
    internal var ifEnableProgress = false

    /**
     * mErrView
     */
    private val mErrView: View by lazy {
        // The view is inflated with the host activity, so the first access must happen after
        // attach. initWebErrorPage adds it over the WebView in the same FrameLayout, where it
        // covers the page whenever it is visible.
        View.inflate(activity, R.layout.page_error_web, null)
    }

    /**
     * 失效的透明度
     */
    private val disable: Int = 120

    /**
     * 可用的透明度
     */
    private val enable: Int = 255

    /**
     * 页面是否加载成功
     */
    var mIsLoadSuccess = true

    /**
     * 首次加载进度的时间，-1 表示尚未记录
     */
    internal var firstProgressTime = -1L

    /**
     * 标记 webView是否准备好，准备好之后，立马执行还未执行完的任务
     */
    private var webViewReady = false

    /**
     * 待执行的任务
     */
    private val todoTask = mutableListOf<Runnable>()

    // 主线程 Handler
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reads the lateinit mWebView, so calling it before initWebView has run throws
     * UninitializedPropertyAccessException.
     */
    val webView: X5WebView get() = mWebView

    /**
     * 是否初始化，第几次初始化
     */
    private var inited = 0

    /**
     * 是否打印调试信息
     */
    private var ifDebug = CommConst.IS_DEBUG

    /**
     * 是否自动适应键盘高度
     */
    private var ifKeyboardAutoAdaption = false

    // endregion

    // region 依赖 by lazy

    private val javaCallJsDelegate: JavaCallJsActions by lazy { JavaCallJsDelegate(this) }

    /**
     * This delegate is the target of the reflective fallback in jsCallJava, which matches the
     * page's method name against a method name on the delegate. The deal* handlers also call it
     * directly.
     */
    private val jsCallJavaDelegate: JsCallJavaActions by lazy { JsCallJavaDelegate(this) }

    /**
     * Public so that code outside the fragment can push calls toward Flutter through this page.
     */
    val javaCallFlutterDelegate: JavaCallFlutterActions by lazy { JavaCallFlutterDelegate(this) }

    /**
     * Receives login and sign-out notices from the "login_state" channel observed in initEventLis.
     */
    private val flutterCallJavaDelegate: FlutterCallJavaActions by lazy { FlutterCallJavaDelegate(this) }

    // endregion

    constructor() : this("")

    // region 子类

    /**
     * 自定义 flutter 通道桥，bridgeName 为注入网页的对象名
     */
    data class FlutterChannelHandler(
        val bridgeName: String,
        val callback: (Map<String, Any?>) -> Unit
    )

    inner class MyWebViewClient : WebViewClient() {

        override fun onLoadResource(p0: WebView?, p1: String?) {
            super.onLoadResource(p0, p1)
            LogUtils.dTag("X5WebViewTag", "onLoadResource->url:" + p1)
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("FragmentRestoreTag", "onPageStart url ->${url}")
            LogUtils.dTag("X5WebViewTag", "MyWebViewClient--onPageStarted->url:" + url)
            // Network images stay blocked until onPageFinished sets this back to false, so text
            // and layout load before images for every navigation.
            mWebView.settings.blockNetworkImage = true
            // Each load is assumed to succeed until an onReceivedError variant sets this to false.
            // onPageFinished reads it to decide whether the error view stays visible.
            mIsLoadSuccess = true


            webViewReady = false
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            LogUtils.dTag("X5WebViewTag", "shouldOverrideUrlLoading-> url:" + request?.url)
            // If request is null, the safe call yields null and toString() gives the text "null",
            // which is then passed to overrideUrlLoading as the url.
            var url = request?.url.toString()
            view?.apply {
                // The cache mode is set to LOAD_NO_CACHE on the WebView's settings at every
                // navigation attempt. It stays in effect for later loads in this WebView, because
                // nothing here sets it back.
                settings?.cacheMode = WebSettings.LOAD_NO_CACHE // 值得探究的一个方法
            }
            // A true result from overrideUrlLoading means JumpLinkHelper consumed the url, so the
            // WebView does not navigate. Otherwise the default client decides.
            return if (overrideUrlLoading(url)) {
                true
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }

        // This is the string-url variant for older callers, and it follows the same rule as the
        // request variant above.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            LogUtils.dTag("X5WebViewTag", "shouldOverrideUrlLoading-> url:" + url)
            view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            return if (overrideUrlLoading(url)) {
                true
            } else {
                super.shouldOverrideUrlLoading(view, url)
            }
        }

        /**
         * 拦截 请求
         * @param view The WebView that is initiating the callback.
         * @param request Object containing the details of the request.
         * @return A [WebResourceResponse] containing the
         * response information or null if the WebView
         * should load the resource by itself.
         */
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()

            // Offline packages are checked before anything else. A match is answered from the
            // local file with the MIME type and encoding recorded for it, and the network is not
            // used.
            val existedOfflinePkg = ResMatchController.findOfflineRes(url)

            if (null != existedOfflinePkg) {
                // The WebView reads and closes the FileInputStream returned in this response.
                return WebResourceResponse(
                    existedOfflinePkg.mimeType,
                    existedOfflinePkg.encoding,
                    FileInputStream(existedOfflinePkg.targetResPath)
                )

            }


            // If the flag is off, or the cache library has no answer, the result is null and the
            // WebView fetches the resource itself. The two adapters convert between the X5 request
            // and response types and the types the cache library expects.
            return if (enableCacheDynamicRes) {
                val interceptor = WebViewCacheInterceptorInst.getInstance()
                WebResourceResponseAdapter.adapter(
                    interceptor?.interceptRequest(WebResourceRequestAdapter.adapter(request))
                )
            } else null
        }

        // This legacy callback has no frame information, so any reported error shows the error
        // view and marks the load as failed.
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Log.d("mErrViewTag", "2")
            mErrView.visibility = View.VISIBLE
            mIsLoadSuccess = false
        }

        // Only main-frame failures show the error view. A failing image or script inside a page
        // that otherwise loaded leaves the page visible.
        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            if (request.isForMainFrame) {
                Log.d("mErrViewTag", "3")
                mErrView.visibility = View.VISIBLE
                mIsLoadSuccess = false
            }
        }

        /**
         * 请求SSL错误，这种错误一般是证书问题所引起，不信任该证书，停止加载
         */
        override fun onReceivedSslError(webView: WebView?, sslErrorHandler: SslErrorHandler, sslError: SslError?) {
            sslErrorHandler.cancel()
        }

        // Runs once per finished load, whether it succeeded or not. It lifts the image block set
        // in onPageStarted and applies the error flag before draining queued calls.
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Log.d("FragmentRestoreTag", "onPageFinished url ->${url}")
            // 网页加载完毕，可以显示图片了
            val settings = view.settings
            settings.blockNetworkImage = false
            LogUtils.dTag("X5WebViewTag", "MyWebViewClient--onPageFinished->url:" + url)

            // mIsLoadSuccess was reset in onPageStarted, so a single error during this load keeps
            // the error view visible.
            if (mIsLoadSuccess) {
                mErrView.visibility = View.GONE
            } else {
                Log.d("mErrViewTag", "1")
                mErrView.visibility = View.VISIBLE
            }
            webViewReady = true
            with(todoTask.iterator()) {
                while (hasNext()) {
                    log("ready之后，执行当前任务,然后移除")
                    next().run()
                    remove()
                }
            }
            // With no back history, tapping the close button would do the same as going back, so
            // it is hidden.
            changGoForwardButton()
            // A javascript: URL runs this in the loaded page after every finish, giving page code
            // a window flag to test whether it runs inside this container.
            mWebView.loadUrl(("javascript:window.inWebContainer=true; console.log('window.inWebContainer='+window.inWebContainer);"))
        }

        // Only hides iv_close. Nothing in this method makes it visible again.
        private fun changGoForwardButton() {
            if (!mWebView.canGoBack()) {
                requireView().findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
            }
        }

    }

    /**
     * Gson serializes this as one item of the openPhoto list or as the openCamera result. thumb is
     * a base64 data URI and path is the real media path. length is a byte count held as a string,
     * and duration is in milliseconds for videos and 0 for photos. dealOpenCameraResult passes no
     * duration, so its results carry the default 20.
     */
    class ImageBean(
        val thumb: String,
        val path: String,
        val length: String,
        val type: String = "",
        val duration: Int = 20
    )

    // endregion

    //endregion

    //region 生命周期


    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    /**
     * initWebView must run first, because the later steps use mWebView. The error view is added
     * after the WebView, so it is drawn above it in fl_webview_content.
     */
    override fun initViews() {
        initWebView()
        initWebErrorPage()
        initView()
        initTitleBarStyle()
        doRegisterKeyboardEvent()
    }

    override fun initListeners() {
        initEventLis()
    }

    /**
     * The saved url replaces the constructor value before super.onCreate, so initWebView later
     * loads the page that was showing. The key is written by onSaveInstanceState. The app-status
     * listener registered here is removed in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (null != savedInstanceState) {
            val url = savedInstanceState["urlSaved"] as String
            Log.d("FragmentRestoreTag", "onCreate  urlSaved->$url")
            oriUrl = url
        }
        super.onCreate(savedInstanceState)
        registerAppStatusChangedLis()
    }

    /**
     * The WebView is destroyed on detach, which comes after onDestroy. Callbacks that reach
     * mWebView after this point act on a destroyed view.
     */
    override fun onDetach() {
        super.onDetach()
        log("onDetach 即将执行销毁- mWebView.destroy()")
        mWebView.destroy()
    }

    /**
     * Showing the fragment again calls webViewWillAppear, just as onResume does, so both paths
     * advance the inited counter.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.d("WXFrag", "onHiddenChanged:$hidden")
        if (!hidden) {
            webViewWillAppear()
        }
    }

    override fun onSaveInstanceState(bd: Bundle) {
        super.onSaveInstanceState(bd)
        bd.putString("urlSaved", oriUrl)
        Log.d("FragmentRestoreTag", "保存Fragment状态: url-> ${oriUrl}")
    }

    /**
     * rightCustomImgBtnEvent is a companion field, so stopping any instance clears the per-page
     * handler for all of them. globalRightCustomImgBtnEvent is kept.
     */
    override fun onStop() {
        super.onStop()
        rightCustomImgBtnEvent = null
    }

    override fun onResume() {
        super.onResume()
        webViewWillAppear()
    }

    /**
     * Pairs with registerAppStatusChangedLis in onCreate, so the shared AppUtils registry does not
     * keep this fragment alive.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppUtils.unregisterAppStatusChangedListener(lis)
    }


    //endregion

    //region 事件处理

    private fun dealDownloadFileResult(json: String) {
        // downloadData was set by dealDownloadFile. If no download was requested, the result is
        // dropped. status is true when the path is non-empty, and JSONObject.quote wraps and
        // escapes the path into a valid JS string literal.
        downloadData?.also {
            val script = "XSBridge.Core.callbackJs({id:${it.id}, status:${json.isNotEmpty()}, args:{result:${JSONObject.quote(json)}}})"
            mWebView.javaCallJs(script)
            log("javaCallJs---> $script")
        }
    }

    private fun dealScanCodeResult(json: String) {
        // The result is trimmed before quoting, so stray whitespace or a trailing newline from the
        // scanner does not reach the page. An empty result gives status false.
        scanCodeData?.also {
            val script = "XSBridge.Core.callbackJs({id:${it.id}, status:${json.isNotEmpty()}, args:{result:${JSONObject.quote(json.trim())}}})"
            mWebView.javaCallJs(script)
            log("javaCallJs---> $script")
        }
    }

    private fun dealLocationMapSelectedResult(json: String) {
        // The quoted text goes under args.location rather than args.result, which is the shape the
        // page receives for map selections.
        locationMapSelectedData?.also {
            val script = "XSBridge.Core.callbackJs({id:${it.id}, status:${json.isNotEmpty()}, args:{location:${JSONObject.quote(json.trim())}}})"
            mWebView.javaCallJs(script)
            log("javaCallJs---> $script")
        }
    }

    /**
     * Only RESULT_OK with a non-null intent produces a callback. A cancelled picker answers
     * nothing, and openPhotoData keeps its old id.
     */
    private fun dealOpenPhotoResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            val selectList = PictureSelector.obtainMultipleResult(data)
            //构造json并且调用回调
            val rjbs: MutableList<ImageBean> = arrayListOf()
            var hasVideo = false
            selectList.forEach { selectedResult ->
                Log.d("openPhotoCallBack", "选中图的地址分别是:${selectedResult.realPath}")
                val mimeType: String
                val thumb: String
                val duration: Int
                // A path counts as a video only if it contains ".mp4" or ".MP4". Every other path
                // takes the photo branch.
                if (selectedResult.realPath.contains(".mp4") || selectedResult.realPath.contains(".MP4")) {
                    //当前选中媒体为视频，截取首帧作为缩略图
                    val retriever = MediaMetadataRetriever()
                    retriever.setDataSource(selectedResult.realPath)
                    // frameAtTime returns a frame near the start of the video. It is saved as a
                    // JPEG in the app cache dir, named by the current time in milliseconds, and
                    // used as the thumbnail.
                    val bitmap = retriever.frameAtTime
                    thumb = "${ContextDep.context().cacheDir.absolutePath}/${System.currentTimeMillis()}.jpeg"
                    ImageUtils.save(bitmap, File(thumb), Bitmap.CompressFormat.JPEG)
                    duration = getVideoDuration(selectedResult.realPath).toInt()
                    mimeType = "video"
                } else {
                    //图片直接使用原图
                    thumb = selectedResult.realPath
                    mimeType = "photo"
                    duration = 0
                }
                //构造只读实体对象
                val compressed = File(thumb)
                val base64Thumb = getThumbBase64(thumb)
                rjbs.add(
                    ImageBean(
                        base64Thumb,
                        selectedResult.realPath,
                        compressed.length().toString(),
                        mimeType,
                        duration
                    )
                )
            }
            openPhotoData?.also {
                val jsonResult = GsonUtils.toJson(rjbs)
                // With at least one selected item, status is true. Example: two photos give
                // status:true and a list of two ImageBean objects.
                val hasResult = rjbs.size > 0 || hasVideo
                val script = "XSBridge.Core.callbackJs({id:${it.id}, status:${hasResult}, args:{list:${jsonResult}}})"
                mWebView.javaCallJs(script)
                log("javaCallJs---> $script")
            }
        }
    }

    /**
     * Returns true only for "upload". The upload itself runs inside the delegate and answers
     * through one of the two lambdas. The first lambda gets the server response text plus the file
     * name and size. The second gets an error message.
     */
    private fun dealUpload(data: JsCallJavaDataFormat, json: String): Boolean {
        if (data.name == "upload") {
            jsCallJavaDelegate.upload(json, { resStr, fileName, fileSize ->
                val res = GsonUtils.fromJson(resStr, UploadSuccessBean::class.java)
                // The server reply counts as success only when code is 1001 and data is non-empty.
                // The first element of data is sent back, together with the local file name and
                // size, as an UploadFileEntity.
                if (res.code == 1001 && !res.data.isNullOrEmpty()) {
                    Log.d("uploadTag", "上传成功res->${res.data}")
                    val f = res.data!![0].toString()
                    val pic = GsonUtils.toJson(
                        UploadFileEntity(
                            f,
                            fileName,
                            fileSize
                        )
                    )
                    val script = "XSBridge.Core.callbackJs({id:${data.id}, status:true, args:$pic})"
                    mWebView.javaCallJs(script)
                    log("javaCallJs---> $script")

                } else {
                    Log.d("uploadTag", "上传失败,返回值错误")
                    // The server message is quoted so that quotes or newlines in it cannot break
                    // the generated script.
                    val script = "XSBridge.Core.callbackJs({id:${data.id}, status:false, args:{msg:${JSONObject.quote(res.message.toString())}}})"
                    mWebView.javaCallJs(script)
                    log("javaCallJs---> $script")
                }
            }, {
                Log.d("uploadTag", "上传失败:$it")
                val script = "XSBridge.Core.callbackJs({id:${data.id}, status:false, args:{msg:${JSONObject.quote(it)}}})"
                mWebView.javaCallJs(script)
                log("javaCallJs---> $script")
            })
            return true
        }
        return false
    }

    /**
     * Sends an HTTP request on the page's behalf. The url and method strings come from args, along
     * with a header map, and the reply becomes the callback. The JSON here is parsed by Gson into
     * plain maps.
     */
    private fun dealSendRequest(data: JsCallJavaDataFormat, json: String): Boolean {
        return if (data.name == "sendRequest") {
            val args = GsonUtils.fromJson(json, Map::class.java) as Map<String, Any>
            val url = args["url"] as String
            val method = args["method"] as String
            val header = args["header"] as Map<String, String>
            val builder = Request.Builder()
            builder.url(url)
            // OkHttp rejects a null body for methods that require one, such as POST or PUT, so an
            // empty body is supplied for them. GET and other bodiless methods get null.
            builder.method(method, if (HttpMethod.requiresRequestBody(method)) RequestBody.create(null, ByteArray(0)) else null)
            addHeader(builder, header)
            val request = builder.build()
            // The shared companion client runs the call asynchronously. The page gets its
            // callbackJs only after the response or failure arrives.
            httpClient
                .newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        val script = "XSBridge.Core.callbackJs({id:${data.id}, status:false, args:{}})"
                        mWebView.javaCallJs(script)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val body = response.body()?.string() ?: ""
                        val status = response.isSuccessful
                        // A blank body becomes "{}" so that args stays a valid object. A non-blank
                        // body is inserted into the script as-is, so the page only gets a valid
                        // call when the server returns a JSON value.
                        val realResult = if (body.isBlank()) {
                            "{}"
                        } else {
                            body
                        }

                        val script = "XSBridge.Core.callbackJs({id:${data.id}, status:${status}, args:${realResult}})"

                        mWebView.javaCallJs(script)
                    }
                })

            true
        } else {
            false
        }
    }

    /**
     * Uses addHeader, not header, so repeated names are kept as separate values. A null map adds
     * nothing.
     */
    fun addHeader(builder: Request.Builder, header: Map<String, String>?) {
        if (null == header) return
        header.entries.forEach {
            builder.addHeader(it.key, it.value)
        }
    }

    /**
     * app前后台切换给网页一个事件js
     */
    val lis: Utils.OnAppStatusChangedListener = object : Utils.OnAppStatusChangedListener {
        override fun onForeground(activity: Activity?) {
            javaCallJs("onFront", mapOf("app" to "platform"))
        }

        override fun onBackground(activity: Activity?) {
            javaCallJs("onBack", mapOf("app" to "platform"))
        }
    }

    /**
     * 调用js定义的方法
     * @param methodName   js方法名
     * @param args    携带的参数
     */
    override fun javaCallJs(methodName: String, args: Map<String, Any?>) {
        // Builds a callJsHandler call from the Gson JSON of the method name and its args. For
        // example, onBackground produces window.XSBridge.Core.callJsHandler followed by the
        // serialized "onBack" request with app set to "platform".
        fun execute() {
            val script = "window.XSBridge.Core.callJsHandler(${GsonUtils.toJson(JavaCallJsDataFormat(methodName, args))})"
            log("现在执行:$script")
            mWebView.javaCallJs(script)
        }
        // Before the first onPageFinished, and again after each onPageStarted, the call is queued
        // and runs when onPageFinished drains the queue. Otherwise it runs now.
        if (!webViewReady) {
            log("webView尚未准备好,此任务加入队列，等ready时执行:$methodName ")
            todoTask.add {
                execute()
            }
        } else {
            execute()
        }
    }

    /**
     * Sends a bare success with empty args for a stored id. The title bar taps use it, so the same
     * id can be answered once per tap.
     */
    fun javaCallJsCallback(callbackId: Int) {
        val script = "XSBridge.Core.callbackJs({id:${callbackId}, status:true, args:{}})"
        mWebView.javaCallJs(script)
    }

    /**
     * 网页调用客户端
     * @param json 网页传来的 JsCallJavaDataFormat 的json
     */
    override fun jsCallJava(json: String?) {
        log("jsCallJava--->  $json")
        // A null message is ignored. A message that does not parse into JsCallJavaDataFormat gives
        // null through runCatching and is dropped without any callback.
        json?.let {
            val data = kotlin.runCatching { GsonUtils.fromJson(it, JsCallJavaDataFormat::class.java) }.getOrNull()
            if (data == null) return
            // args is rebuilt as a JSONObject, so every handler below receives it as a JSON
            // string.
            val args = JSONObject(data.args)
            // 命中拦截表的方法交给拦截器处理，不再往下派发
            for ((key, action) in MethodInterceptor.filterActionMap) {
                if (key == data.name) {
                    Log.d("filterActionMap", "java层传来的是：${data.args} 进行特殊转化")
                    // Gson turns every JSON number in an untyped map into a Double. transMap turns
                    // whole numbers back into Ints before the interceptor action receives them.
                    val correctMap = transMap(data.args)
                    Log.d("filterActionMap", "手动转化之后的map是$correctMap")
                    action(correctMap) { functionRes ->
                        val script =
                            "XSBridge.Core.callbackJs({id:${data.id}, status:${!TextUtils.isEmpty(functionRes)}, args:${if (functionRes.isBlank()) "{}" else functionRes}})"
                        mWebView.javaCallJs(script)
                    }
                    return
                }
            }
            val argJson = args.toString()
            // Each handler checks data.name and returns true only if it claims the message. It
            // then answers later, often asynchronously, or not at all, and the first match stops
            // the chain. The names are distinct, so the order only decides how many string
            // comparisons run.
            if (dealLocationMapSelect(data, argJson)) return
            if (dealSaveExcel(data, argJson)) return
            if (dealSaveVideo(data, argJson)) return
            if (biologicalAuthentication(data, argJson)) return
            if (dealGetLocation(data, argJson)) return
            if (dealOpenPhoto(data, argJson)) return
            if (dealUpload(data, argJson)) return
            if (dealOpenFileChoose(data, argJson)) return
            if (dealShouldBlockCallbackId(data, argJson)) return
            if (dealScanCode(data, argJson)) return
            if (dealDownloadFile(data, argJson)) return
            if (dealOpenCamera(data, argJson)) return
            if (dealSendRequest(data, argJson)) return
            // There is no return here. setLeadingAction and setTailingAction store the request for
            // later title bar taps and still reach the reflective call below.
            when (data.name) {
                // 自定义标题栏特殊处理分别存入变量 自定义标题栏分两套，分别处理为好
                "setLeadingAction" -> {
                    setLeadingActionData = data
                }
                "setTailingAction" -> {
                    setTailingActionData = data
                }
                else -> {
                    // do nothing
                }
            }
            //------------去具体的处理中去
            val rs = ReflectUtil.invoke(
                jsCallJavaDelegate,
                data.name,
                args.toString()
            )
            // The reflective result decides both fields. A non-null result gives status true and
            // its text, or "{}" when blank. A null result gives status false, and its text "null"
            // is not blank, so the page receives args:null.
            val script =
                "XSBridge.Core.callbackJs({id:${data.id}, status:${if (rs != null) true else false}, args:${if (rs.toString().isBlank()) "{}" else rs.toString()}})"
            mWebView.javaCallJs(script)
            log("javaCallJs---> $script")
        }
    }

    /**
     * 处理反射的代码包裹了Map和Double之间的差异化
     * @param map Map<String, Any?>?
     * @return MutableMap<String, Any?>
     */
    private fun transMap(map: Map<String, Any?>?): MutableMap<String, Any?> {
        // Only top-level entries are checked, and nested maps keep their Doubles. Examples: 3.0
        // prints as "3.0", its fraction "0" is 0, so Int 3 is stored; 2.5 has fraction "5", so 2.5
        // stays a Double; 2.05 has fraction "05", which is 5, so it also stays a Double.
        val out = mutableMapOf<String, Any?>()
        map?.entries?.forEach { entry ->
            val (key, value) = entry
            if (value is Double) {
                val strDouble = value.toString()
                val strIntLen = value.toString().indexOf(".")
                val strDoubleAfter0 = strDouble.substring(strIntLen + 1)
                if (strDoubleAfter0.toInt() > 0) {
                    out[key] = value
                } else {
                    out[key] = value.toInt()
                }
            } else {
                out[key] = value
            }

        }
        return out
    }

    /**
     * 日志功能
     * @param content String
     */
    private fun log(content: String) {
        // Writes each line to logcat and to the file log kept by LogOutputUtil, both under TAG.
        Log.d(TAG, content)
        LogOutputUtil.writeExactLogByLine(TAG, content)
    }

    /**
     * x5WebView
     */
    lateinit var mWebView: X5WebView
    /**
     * Each field holds the latest request of its kind, so the later result handler can answer with
     * that request's id. A new request of the same kind replaces the old one, so only the latest
     * id gets the answer. Answering does not clear these fields.
     */
    private var openFileChooseData: JsCallJavaDataFormat? = null
    private var openPhotoData: JsCallJavaDataFormat? = null
    private var openCameraData: JsCallJavaDataFormat? = null
    private var locationMapSelectedData: JsCallJavaDataFormat? = null
    private var scanCodeData: JsCallJavaDataFormat? = null
    private var downloadData: JsCallJavaDataFormat? = null
    private var currentInputData: JsCallJavaInputFormat? = null

    /**
     * Needs an attached activity. Permission is requested on the main thread, because
     * JavascriptInterface calls arrive on a WebView background thread. After a grant the delegate
     * downloads, and the answer comes later from the "on_file_download_succ" observer through
     * downloadData. A denial shows a toast and sends no callback.
     */
    private fun dealDownloadFile(data: JsCallJavaDataFormat, json: String): Boolean {
        if (data.name == "download" && activity != null) {
            downloadData = data
            // 权限请求会弹出等待框，须在主线程发起
            mainHandler.post {
                AndPermission.with(context).runtime().permission(*Permission.Group.STORAGE)
                    .onGranted(object : Action<List<String>> {
                        override fun onAction(permissions: List<String>) {
                            jsCallJavaDelegate.download(json)
                        }
                    }).onDenied(object : Action<List<String>> {
                        override fun onAction(permissions: List<String>) {
                            Toast.makeText(requireContext(), "权限被拒绝", Toast.LENGTH_LONG).show()
                        }
                    })
                    .start()
            }
            return true
        }
        return false
    }

    /**
     * The scan result comes back on the "on_scan_code_result" channel and is answered with
     * scanCodeData's id.
     */
    private fun dealScanCode(data: JsCallJavaDataFormat, json: String): Boolean {
        return if (data.name == "scanCode" && activity != null) {
            scanCodeData = data
            jsCallJavaDelegate.scanCode(json)
            true
        } else {
            false
        }
    }

    /**
     * "0" makes the status bar transparent with the current font. "1" adds light font, "3" adds
     * dark font, and every other value changes nothing. runOnUiThread runs the block at once when
     * already on the UI thread, and only then does this catch cover exceptions thrown inside the
     * block.
     */
    fun switchStatueBarStyle(style: String) {
        activity?.also { activity ->
            try {
                activity.runOnUiThread {
                    when (style) {
                        "0" -> {
                            ImmersionBar.with(this@WebPageFragment).apply {
                                statusBarColor(R.color.transparent)
                                init()
                            }
                        }
                        "1" -> {
                            ImmersionBar.with(this@WebPageFragment).apply {
                                statusBarColor(R.color.transparent)
                                statusBarDarkFont(false)
                                init()
                            }
                        }
                        "3" -> {
                            ImmersionBar.with(this@WebPageFragment).apply {
                                statusBarColor(R.color.transparent)
                                statusBarDarkFont(true)
                                init()
                            }
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every style first applies the same base ImmersionBar setup: transparent bar, no
     * system-window fitting, dark font and keyboard handling. It then toggles the two title bar
     * includes.
     */
    fun switchWebPageTitleBarStyle(style: WebPageStyle) {
        try {
            // 主线程中进行
            activity?.also { actIns ->
                actIns.runOnUiThread {
                    // The fragment may detach between posting and running, so the check is
                    // repeated before requireView is used.
                    if (activity == null) return@runOnUiThread
                    ImmersionBar.with(this@WebPageFragment).apply {
                        statusBarColor(R.color.transparent)
                        fitsSystemWindows(false)
                        statusBarDarkFont(true)
                        keyboardEnable(true)
                        init()
                    }
                    when (style) {
                        // Full screen hides both bars and applies the base bar setup again.
                        WebPageStyle.FULL_SCREEN -> {
                            requireView().findViewById<View>(R.id.include_title_bar).visibility =
                                View.GONE
                            requireView().findViewById<View>(R.id.include_title_bar_mini).visibility =
                                View.GONE
                            ImmersionBar.with(this@WebPageFragment).apply {
                                statusBarColor(R.color.transparent)
                                fitsSystemWindows(false)
                                statusBarDarkFont(true)
                                keyboardEnable(true)
                                init()
                            }
                        }
                        WebPageStyle.MINI_PROGRAM -> {
                            requireView().findViewById<View>(R.id.include_title_bar).visibility =
                                View.GONE
                            requireView().findViewById<View>(R.id.include_title_bar_mini).visibility =
                                View.VISIBLE
                        }
                        WebPageStyle.NAVIGATION -> {
                            requireView().findViewById<View>(R.id.include_title_bar).visibility =
                                View.VISIBLE
                            requireView().findViewById<View>(R.id.include_title_bar_mini).visibility =
                                View.GONE
                        }
                        // The status bar height is used as top padding for the content frame. The
                        // bar becomes white, so the page starts below the status bar instead of
                        // under it.
                        WebPageStyle.STATUE_BAR_PADDING -> {
                            requireView().findViewById<View>(R.id.include_title_bar).visibility =
                                View.GONE
                            requireView().findViewById<View>(R.id.include_title_bar_mini).visibility =
                                View.GONE
                            requireView().findViewById<FrameLayout>(R.id.fl_webview_content)
                                .setPadding(0, BarUtils.getStatusBarHeight(), 0, 0)
                            ImmersionBar.with(this@WebPageFragment).apply {
                                statusBarColor(R.color.white)
                                fitsSystemWindows(false)
                                statusBarDarkFont(true)
                                keyboardEnable(true)
                                init()
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The test button row is hidden. Its three buttons still switch between the mini-program,
     * full-screen and navigation styles.
     */
    private fun initView() {
        requireView().findViewById<LinearLayout>(R.id.ll_btn).visibility = View.GONE
        requireView().findViewById<Button>(R.id.btn_java_call_js).setOnClickListener {
            switchWebPageTitleBarStyle(WebPageStyle.MINI_PROGRAM)
        }
        requireView().findViewById<Button>(R.id.btn_java_call_js2).setOnClickListener {
            switchWebPageTitleBarStyle(WebPageStyle.FULL_SCREEN)
        }
        requireView().findViewById<Button>(R.id.btn_java_call_js3).setOnClickListener {
            switchWebPageTitleBarStyle(WebPageStyle.NAVIGATION)
        }
    }

    /**
     * Observers are bound to viewLifecycleOwner, so they are removed when the view is destroyed
     * and re-added with the next view. The title bar listeners read the companion fields once, at
     * the moment this runs.
     */
    private fun initEventLis() {
        LiveDataBus.get().getAliveOwnerChannel<Any>("login_state").observe(viewLifecycleOwner, Observer<Any> { event ->
            Log.d("LiveDataBusTag", "登录状态变更 $event")
            // The event value 1 means login notice. Any other value is handled as a sign-out.
            if (event == 1) {
                flutterCallJavaDelegate.loginNotify()
            } else {
                flutterCallJavaDelegate.signOutNotify()
            }
        })
        // Flutter sends a map with "method" and "args". It is forwarded through javaCallJs, so it
        // waits for a ready page like any other native call.
        LiveDataBus.get().getAliveOwnerChannel<Any>("on_flutter_called_js").observe(viewLifecycleOwner, Observer<Any> { event ->
            val map = event as Map<String, Any?>
            val method = map["method"] as String
            val args = map["args"] as Map<String, Any?>
            javaCallJs(method, args)
        })
        // onBack steps back through the WebView history, and finishes the activity when there is
        // no history left.
        requireView().findViewById<LinearLayout>(R.id.iv_left).setOnClickListener {
            // 客户端做出回退能力（可回退则回退，退无可退退出容器）
            onBack()
        }
        requireView().findViewById<TextView>(R.id.tv_left).setOnClickListener {
            setLeadingActionData?.also {
                javaCallJsCallback(it.id)
            }
        }
        requireView().findViewById<TextView>(R.id.tv_right).setOnClickListener {
            setTailingActionData?.also {
                javaCallJsCallback(it.id)
            }
        }
        // The image url and its handlers are read only once, when listeners are set up. Later
        // changes to the companion fields do not affect a view that already exists.
        rightCustomImgBtnUrl?.also { url ->
            Glide.with(this).load(url).into(requireView().findViewById<ImageView>(R.id.iv_right))
        }
        globalRightCustomImgBtnEvent?.also { event ->
            requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener { event() }
        }
        // This is set after the global handler. The last setOnClickListener replaces the earlier
        // one, so the per-page handler wins when both exist.
        rightCustomImgBtnEvent?.also { event ->
            requireView().findViewById<ImageView>(R.id.iv_right).setOnClickListener { event() }
        }
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            activity?.finish()
        }
        //region 全自定义标题栏的处理
        requireView().findViewById<View>(R.id.v_mini_left).setOnClickListener { }
        // The empty listeners consume taps on the mini bar areas so they do not pass through to
        // views underneath.
        requireView().findViewById<View>(R.id.v_mini_right).setOnClickListener { }
        //endregion
        LiveDataBus.get().getAliveOwnerChannel<Any>("on_scan_code_result").observe(viewLifecycleOwner, Observer<Any> { json ->
            dealScanCodeResult(json as String)
        })
        LiveDataBus.get().getAliveOwnerChannel<Any>("LOCATION_MAP_SELECTED").observe(viewLifecycleOwner, Observer<Any> { json ->
            dealLocationMapSelectedResult(json as String)
        })
        // A downloaded image is inserted into the image MediaStore and announced with a scanner
        // broadcast. A ".mp4" file goes through MediaSaveUtil. Other files are only reported. In
        // every case the page receives the absolute path.
        LiveDataBus.get().getAliveOwnerChannel<Any>("on_file_download_succ").observe(viewLifecycleOwner, Observer<Any> { event ->
            val absPath = event as String
            if (ImageUtils.isImage(absPath)) {
                val resolver = ContextDep.context().contentResolver
                // The display name is the text after the last slash, so ".../b/c.png" becomes
                // "c.png".
                val realName = absPath.substring(absPath.lastIndexOf("/") + 1)
                MediaStore.Images.Media.insertImage(resolver, absPath, realName, null)
                val intent = Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(
                        "file://$event"
                    )
                )
                ContextDep.context().sendBroadcast(intent)
            } else {
                if (absPath.endsWith(".mp4")) {
                    MediaSaveUtil.insertIntoMediaStore(
                        ContextDep.context(),
                        true,
                        File(absPath),
                        System.currentTimeMillis()
                    )
                    MediaSaveUtil.scanFile(ContextDep.context(), absPath)
                }
            }
            dealDownloadFileResult(absPath)
        })
        // 打开关闭进度条
        LiveDataBus.get().getDefaultChannel<Any>("web_fragment_loading_toggle").observe(viewLifecycleOwner, Observer<Any> { event ->
            val eventRes = event as RefreshBean
            // The overlay reacts only when the event's url is a substring of oriUrl, so other
            // pages' events are ignored. A true statue shows the progress text. A false statue
            // always hides the overlay, and reloads oriUrl when the url matches.
            if (eventRes.statue) {
                if (checkRight(eventRes.url)) {
                    requireView().findViewById<RelativeLayout>(R.id.progress_view).visibility = View.VISIBLE
                    requireView().findViewById<LoadingProgress>(R.id.progress_view).setLoadingMessage(eventRes.progress)
                }
            } else {
                requireView().findViewById<RelativeLayout>(R.id.progress_view).visibility = View.GONE
                if (checkRight(eventRes.url)) {
                    mWebView.loadUrl(oriUrl)
                }
            }
        })
        LiveDataBus.get().getAliveOwnerChannel<Any?>("on_open_camera_result").observe(viewLifecycleOwner, Observer<Any?> { event ->
            val operationBus = event as OpenCameraResultBean?
            dealOpenCameraResult(operationBus)
        })
        // 下载文件进度条模式
        LiveDataBus.get().getAliveOwnerChannel<Any>("on_file_downloading").observe(viewLifecycleOwner, Observer<Any> { event ->
            val progress = event as Float
            // Only values strictly between 0 and 1 show a percentage with one decimal: 0.4567
            // becomes 45.67, shown as "45.7%". At 0 or at 1 and above, the overlay is hidden.
            if (!(progress <= 0) && !(progress >= 1)) {
                requireView().findViewById<RelativeLayout>(R.id.progress_view).visibility = View.VISIBLE
                requireView().findViewById<LoadingProgress>(R.id.progress_view).setLoadingMessage("${String.format("%.1f", progress * 100)}%")
            } else {
                requireView().findViewById<RelativeLayout>(R.id.progress_view).visibility = View.GONE
            }
        })
        // 有新版本的通知
        LiveDataBus.get().getDefaultChannel<Any>("res_update_prompt").observe(viewLifecycleOwner, Observer<Any> { event ->
            log("res_update_prompt $event")
        })
    }

    /**
     * A pending WebView file chooser has priority over a page openCamera request. It gets the
     * captured file, or an empty array when result is null, and is then cleared. Otherwise a null
     * result returns without answering the page.
     */
    private fun dealOpenCameraResult(result: OpenCameraResultBean?) {
        if (null != uploadFiles) {
            if (result != null) {
                val uri = Uri.parse("file://${result.fileLocalPath}")
                uploadFiles?.onReceiveValue(arrayOf<Uri>(uri))
            } else {
                uploadFiles?.onReceiveValue(arrayOf<Uri>())
            }
            uploadFiles = null
        } else {
            openCameraData?.also { dataFormat ->
                val path = if (result == null) {
                    return
                } else if ("photo" == result.type) {
                    result.fileLocalPath
                } else {
                    result.thumbLocalPath
                }
                val thumb = getThumbBase64(path)
                val file = File(result.fileLocalPath)
                val bean = ImageBean(
                    thumb,
                    result.fileLocalPath,
                    file.length().toString(),
                    result.type
                )
                val bd = GsonUtils.toJson(bean)
                val script = """XSBridge.Core.callbackJs({
                    id:${dataFormat.id}, 
                    status:true, 
                    args:$bd
                })
            """.trimIndent()
                mWebView.javaCallJs(script)
                log("javaCallJs---> $script")
            }
        }

    }

    /**
     * Stores the request into openCameraData. The capture result arrives on the
     * "on_open_camera_result" channel.
     */
    private fun dealOpenCamera(scanCodeData: JsCallJavaDataFormat, json: String): Boolean {
        return if (scanCodeData.name == "openCamera") {
            openCameraData = scanCodeData
            jsCallJavaDelegate.openCamera(json)
            true
        } else {
            false
        }
    }


    /**
     * Returns true after going back one history entry. With no history it finishes the host
     * activity and returns false, so callers can tell the page is gone.
     */
    fun onBack(): Boolean {
        return if (mWebView.canGoBack()) {
            mWebView.goBack()
            true
        } else {
            activity?.finish()
            return false
        }
    }

    /**
     * A detached fragment returns false, and the WebView loads the url itself. Otherwise
     * JumpLinkHelper decides, and the !! throws if it has no instance.
     */
    fun overrideUrlLoading(url: String): Boolean {
        activity ?: return false
        val helper = JumpLinkHelper.getInstance()!!
        return helper.onJumpResult(this, url, jsCallJavaDelegate)
    }

    //endregion

    //region 获取数据

    private fun getThumbBase64(path: String): String {
        // The image is compressed to a thumbnail, base64-encoded and wrapped in a data URI with
        // the type looked up from its format. Line breaks are removed so the URI fits in one JSON
        // string.
        val afterResize = ImgUtil.compressImgForThumb(path)
        val mime = CommConst.isImage(path)
        val base64 = Base64Util.createImageThumbBase64(afterResize)
        return "data:${CommConst.mapOfImageFormat[mime]};base64,${base64}".replace("\n", "")
    }

    /**
     * Returns the duration in milliseconds as text, or an empty string when the file carries no
     * duration metadata.
     */
    private fun getVideoDuration(videoPath: String): String {
        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(videoPath)
        val duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)//时长(毫秒)
        return duration ?: ""
    }

    //endregion

    //region 初始化

    private fun initWebView() {
        // Does nothing without an attached activity. The client, chrome client and bridges are
        // installed before the first loadUrl, so the first page load is already intercepted and
        // can use the bridge.
        activity?.let {
            mWebView = X5WebView(this)

            mWebView.webViewClient = MyWebViewClient()

            initWebChromeClient()
            //添加js桥接，标准桥接
            initWebViewJsBride()
            //添加是否处于调试模式
            mWebView.setDebugMode(ifDebug)
            //在该容器中
            requireView().findViewById<FrameLayout>(R.id.fl_webview_content).addView(
                mWebView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )


            //添加平台标识
            val userAgent = mWebView.settings.userAgentString
            // The suffix is added to the WebView's default user agent, so pages and servers can
            // tell they are inside this container.
            mWebView.settings.setUserAgent("$userAgent; env=umeAndroidApp")

            val webSetting = mWebView.settings

            //-- 设置支持文件 的访问权限
            webSetting.allowFileAccess = true

            //-- 支持自动适配
            webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS

            //-- 支持缩放、设定缩放控件隐藏、手动缩放
            webSetting.setSupportZoom(true)
            webSetting.builtInZoomControls = true

            webSetting.useWideViewPort = true

            webSetting.setSupportMultipleWindows(false)

            webSetting.setAppCacheEnabled(false)

            webSetting.domStorageEnabled = true

            // JavaScript must stay enabled: both the XSBridge interface and the injected
            // javascript: scripts depend on it.
            webSetting.javaScriptEnabled = true

            webSetting.setGeolocationEnabled(true)

            webSetting.setAppCacheMaxSize(Long.MAX_VALUE)

            // 设置H5缓存路径
            webSetting.setAppCachePath(it.getDir("appcache", Context.MODE_PRIVATE).path)

            // 设置数据库路径
            webSetting.setDatabasePath(it.getDir("databases", Context.MODE_PRIVATE).path)

            //设置地理位置数据库路径
            webSetting.setGeolocationDatabasePath(it.getDir("geolocation", Context.MODE_PRIVATE).path)

            //插件使用的等级 WebSettings.PluginState.ON_DEMAND
            webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND)

            //是否允许异源
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Mixed content is always allowed, so https pages may load http subresources. The
                // constant comes from the platform WebSettings, and the X5 settings accept it.
                webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)
            }

            //Load
            if (htmlContent.isEmpty()) {
                mWebView.loadUrl(oriUrl)
            } else {
                val filePathAbs = OfflinePkgSaveSpUtil.tempFileSavePath + "${System.currentTimeMillis()}" + ".html"
                Log.d("FileIOUtilsTag", "写入htmlContent到本地文件 $filePathAbs")
                FileIOUtils.writeFileFromBytesByChannel(filePathAbs, htmlContent.toByteArray(), false, true)
                val loadUrl = "file://${OfflinePkgSaveSpUtil.tempFileSavePath}"
                Log.d("FileIOUtilsTag", "写入完成，现在加载...${loadUrl}")
                Log.d("obtainTag", "第4步，更改之后的将html内容存为临时文件： \n $filePathAbs")
                Log.d("obtainTag", "第5步，将临时文件存进离线包注册表： \n $oriUrl - $filePathAbs - dynamicHtml")
                ResMatchController.registerDynamicPage(oriUrl, filePathAbs)
                mWebView.loadUrl(oriUrl)
            }

            // The legacy cookie sync manager is created and synced after the load begins, so
            // cookies are flushed to storage.
            CookieSyncManager.createInstance(it)
            CookieSyncManager.getInstance().sync()
        }


    }

    /**
     * A tap on the error view reloads the page and hides the view. Because onPageStarted resets
     * the success flag, the view reappears only if the reload fails too.
     */
    private fun initWebErrorPage() {
        requireView().findViewById<FrameLayout>(R.id.fl_webview_content).addView(
            mErrView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        mErrView.setOnClickListener {
            mWebView.reload()
            mErrView.visibility = View.GONE
        }
        // 默认关闭
        mErrView.visibility = View.GONE
    }

    private fun registerAppStatusChangedLis() {
        AppUtils.registerAppStatusChangedListener(lis)
    }

    private fun checkRight(url: String): Boolean {
        return oriUrl.contains(url)
    }

    /**
     * The WebView callback is stored in uploadFiles and answered from onActivityResult or
     * dealOpenCameraResult. Returning true tells the WebView the app will answer it. The
     * fileChooserParams are not used, so the chooser allows any type.
     */
    private fun initWebChromeClient() {
        mWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                uploadFiles = filePathCallback
                openFileChooseProcess()
                return true
            }
        })
    }

    private fun initWebViewJsBride() {
        mWebView.addJavascriptInterface(object : WebViewJavaScriptFunctionOfficial() {
            @JavascriptInterface
            override fun postMessage(json: String) {
                jsCallJava(json)
            }
        }, "XSBridge")
        flutterChannelHandler?.also { handler ->
            mWebView.addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(json: String) {
                    // The JSON is parsed as an untyped map, so numbers reach the callback as
                    // Doubles.
                    handler.callback(GsonUtils.fromJson(json, Map::class.java) as Map<String, Any?>)
                }
            }, handler.bridgeName)
        }
    }

    /**
     * Maps the constructor's int to a WebPageStyle. Values that match no style leave the layout's
     * default title bar visibility.
     */
    private fun initTitleBarStyle() {
        Log.d("initTitleBarStyle", style.toString())
        when (style) {
            WebPageStyle.FULL_SCREEN.value -> {
                switchWebPageTitleBarStyle(WebPageStyle.FULL_SCREEN)
            }
            WebPageStyle.MINI_PROGRAM.value -> {
                switchWebPageTitleBarStyle(WebPageStyle.MINI_PROGRAM)
            }
            WebPageStyle.NAVIGATION.value -> {
                switchWebPageTitleBarStyle(WebPageStyle.NAVIGATION)
            }
            WebPageStyle.STATUE_BAR_PADDING.value -> {
                switchWebPageTitleBarStyle(WebPageStyle.STATUE_BAR_PADDING)
            }
        }
    }

    /**
     * The picker result returns through onActivityResult with request code 188 and is answered
     * with openPhotoData's id.
     */
    private fun dealOpenPhoto(data: JsCallJavaDataFormat, json: String): Boolean {
        if (data.name == "openPhoto") {
            openPhotoData = data
            jsCallJavaDelegate.openPhoto(json)
            return true
        }
        return false
    }

    /**
     * The same reflective call as the generic path runs on the shared thread pool instead of the
     * JavaScript thread. Its result is wrapped before it is sent back.
     */
    private fun biologicalAuthentication(data: JsCallJavaDataFormat, json: String): Boolean {
        if (data.name != "biologicalAuthentication") return false
        // 在子线程中执行认证，结果回到主线程回调网页
        ThreadPool.getInstance()?.execute {
            val resString = ReflectUtil.invoke(jsCallJavaDelegate, data.name, JSONObject(data.args).toString())
            postBiologicalAuthenticationResult(data, resString.toString())
        }
        return true
    }

    /**
     * The result is posted to the main looper, and status is always true. Success or failure is
     * judged by the page from the wrapped result text.
     */
    internal fun postBiologicalAuthenticationResult(data: JsCallJavaDataFormat, resString: String) {
        Handler(Looper.getMainLooper()).post {
            val result = GsonUtils.toJson(BiologicalAuthenticationResult(resString))
            val script = "XSBridge.Core.callbackJs({id:${data.id}, status:true, args:$result})"
            mWebView.javaCallJs(script)
        }
    }

    /**
     * Asks for coarse and fine location. A grant answers with the best last-known fix. A denial
     * shows a toast and answers with empty coordinates. status is true in both cases.
     */
    private fun dealGetLocation(data: JsCallJavaDataFormat, json: String): Boolean {
        if (data.name == "getLocation") {
            val request = PermissionUtils.permission(
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"
            )
            request.callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    val loca = getLastKnownLocation()
                    postBackLocation(data, loca)
                }

                override fun onDenied() {
                    ToastUtils.showLong("没有定位权限...")
                    postBackLocation(data, null)
                }
            })
            request.request()
            return true
        }
        return false
    }

    private fun dealLocationMapSelect(data: JsCallJavaDataFormat, json: String): Boolean {
        if (data.name == "locationMapSelect") {
            locationMapSelectedData = data
            jsCallJavaDelegate.locationMapSelect(json)
            return true
        }
        return false
    }

    /**
     * Checks only enabled providers and keeps the fix with the smallest accuracy radius. For
     * example, network at 30 m and GPS at 8 m pick GPS. Returns null when no provider has a cached
     * fix.
     */
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation(): Location? {
        val locationManager = ContextDep.context().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providers = locationManager.getProviders(true)
        var bestLocation: Location? = null
        providers.forEach {
            val l = locationManager.getLastKnownLocation(it) ?: return@forEach
            if (bestLocation == null || l.accuracy < bestLocation!!.accuracy) {
                bestLocation = l
            }
        }
        return bestLocation
    }

    /**
     * Coordinates are sent as strings, longitude first, following GetLocationEntity's constructor.
     * Empty strings mean no fix or no permission.
     */
    private fun postBackLocation(data: JsCallJavaDataFormat, location: Location?) {
        val info = if (location == null) GsonUtils.toJson(
            GetLocationEntity(
                "", ""
            )
        ) else GsonUtils.toJson(
            GetLocationEntity(
                "${location.longitude}", "${location.latitude}"
            )
        )
        val script =
            "XSBridge.Core.callbackJs({id:${data.id}, status:true, args:${info}})"
        mWebView.javaCallJs(script)
    }

    /**
     * Reads the picker's shared file list rather than the intent and reports the first file. An
     * empty list, or a path that is not an existing regular file, ends without answering the page.
     * The path is inserted into the JSON unescaped.
     */
    private fun dealOpenFileChooseResult(resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val fileEntities = PickerManager.getInstance().files
            if (fileEntities == null) return
            if (fileEntities.size == 0) return
            val fileEntity = fileEntities[0]
            openFileChooseData?.also { dataFormat ->
                val list = fileEntities
                val success = list.isNotEmpty()
                val uri = fileEntity.path
                val file = File(uri)
                if (!file.exists() || !file.isFile()) {
                    ToastUtils.showLong("文件路径错误")
                    return
                }
                var script = "XSBridge.Core.callbackJs({id:${dataFormat.id}, status:$success, args:{\"path\":\"${fileEntity.path}\",\"length\":${file.length()}}})"
                mWebView.javaCallJs(script)
                log("javaCallJs---> $script")
            }
        }
    }

    /**
     * The picker result returns through onActivityResult with request code 10086.
     */
    private fun dealOpenFileChoose(data: JsCallJavaDataFormat, json: String): Boolean {
        if (data.name == "selectLocalFile") {
            openFileChooseData = data
            jsCallJavaDelegate.selectLocalFile(json)
            return true
        }
        return false
    }

    /**
     * Stored by jsCallJava for setLeadingAction and setTailingAction. The title bar text taps
     * answer these ids with javaCallJsCallback.
     */
    var setLeadingActionData: JsCallJavaDataFormat? = null
    var setTailingActionData: JsCallJavaDataFormat? = null
    /**
     * The host activity must be a BaseActivity, because the cast throws otherwise. The request id
     * is handed to that activity to answer later, and no callback is sent from here.
     */
    private fun dealShouldBlockCallbackId(data: JsCallJavaDataFormat, json: String): Boolean {
        if (data.name == "shouldBlockPopGesture") {
            val activity = activity as BaseActivity
            jsCallJavaDelegate.shouldBlockPopGesture(json)
            activity.setBlockCallbackId(data.id)
            return true
        }
        return false
    }

    //endregion

    //region 文件

    private fun dealSaveVideo(data: JsCallJavaDataFormat, json: String): Boolean {
        // Storage permission is requested first. A denial shows a toast and sends no callback to
        // the page.
        if (data.name == "saveVideo") {
            PermissionUtils.permission("android.permission.WRITE_EXTERNAL_STORAGE").callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    realSaveVideo(data)
                }

                override fun onDenied() {
                    ToastUtils.showLong("没有内部读写权限...")
                }

            }).request()
            return true
        }
        return false
    }

    private fun dealSaveExcel(data: JsCallJavaDataFormat, json: String): Boolean {
        if (data.name == "saveExcel") {
            PermissionUtils.permission("android.permission.WRITE_EXTERNAL_STORAGE").callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    realSaveExcel(data)
                }

                override fun onDenied() {
                    ToastUtils.showLong("没有内部读写权限...")
                }

            }).request()
            return true
        }
        return false
    }

    /**
     * The download first goes to ume/download on external storage. If that folder can be neither
     * found nor created, it switches to the same path under the app's files dir. The chosen path
     * goes to DownloadUtil.
     */
    private fun realSaveVideo(data: JsCallJavaDataFormat) {
        var thePath = Environment.getExternalStorageDirectory().absolutePath + "/ume/download"
        var downloadPathDir: File? = File(thePath)
        var madeOk = downloadPathDir?.exists() == true

        if (!madeOk) {
            madeOk = downloadPathDir?.mkdirs() == true
            Log.d("realSaveVideo", madeOk.toString())
            if (!madeOk) {
                thePath = requireContext().filesDir.absolutePath + "/ume/download"
                downloadPathDir = File(thePath)
                if (downloadPathDir.exists() == false) {
                    madeOk = downloadPathDir.mkdirs()
                    Log.d("realSaveVideo2", madeOk.toString())
                }
            }
        }

        val videoUrl = data.args?.get("url").toString()
        if (!TextUtils.isEmpty(videoUrl)) {
            DownloadUtil.get()?.download(videoUrl, thePath, object : DownloadUtil.OnDownloadListener {
                override fun onDownloadSuccess(absPath: String, contentType: String) {
                    ToastUtils.showLong("下载成功，文件保存在 $absPath")

                    // Only urls ending in ".mp4" are added to the MediaStore and scanned, so they
                    // appear in the gallery.
                    if (videoUrl.endsWith(".mp4")) {
                        MediaSaveUtil.insertIntoMediaStore(
                            ContextDep.context(),
                            true,
                            File(absPath),
                            System.currentTimeMillis()
                        )
                        MediaSaveUtil.scanFile(ContextDep.context(), absPath)

                    }
                    // 成功，返回位置
                    val result = GsonUtils.toJson(SaveVideoSuccessResult(absPath))
                    val script = "XSBridge.Core.callbackJs({id:${data.id}, status:true, args:$result})"
                    mWebView.javaCallJs(script)
                }

                override fun onDownloadFailed(eStr: String) {
                    ToastUtils.showLong("下载失败:$eStr")
                    val result = GsonUtils.toJson(SaveVideoSuccessResult(""))
                    val script = "XSBridge.Core.callbackJs({id:${data.id}, status:false, args:$result})"
                    mWebView.javaCallJs(script)
                }

                override fun onDownloading(progress: Int) {
                    Log.d("saveVideoTag", "progress:$progress%")
                }

            })
        } else {
            ToastUtils.showShort("下载地址无效")
        }
    }

    /**
     * Uses only the external folder, with no fallback to the app's files dir. It answers in the
     * same SaveVideoSuccessResult shape as saveVideo, with an empty path on failure.
     */
    private fun realSaveExcel(data: JsCallJavaDataFormat) {
        val downloadPathDir = File(Environment.getExternalStorageDirectory().absolutePath + "/ume/download")
        if (!downloadPathDir.exists()) downloadPathDir.mkdirs()

        val fileUrl = data.args?.get("url").toString()
        if (TextUtils.isEmpty(fileUrl)) {
            ToastUtils.showShort("下载地址无效")
            return
        }
        DownloadUtil.get()?.download(fileUrl, downloadPathDir.absolutePath, object : DownloadUtil.OnDownloadListener {
            override fun onDownloadSuccess(absPath: String, contentType: String) {
                ToastUtils.showLong("下载成功，文件保存在 $absPath")
                // 成功，返回位置
                val result = GsonUtils.toJson(SaveVideoSuccessResult(absPath))
                val script = "XSBridge.Core.callbackJs({id:${data.id}, status:true, args:$result})"
                mWebView.javaCallJs(script)
            }

            override fun onDownloadFailed(eStr: String) {
                ToastUtils.showLong("下载失败:$eStr")
                val result = GsonUtils.toJson(SaveVideoSuccessResult(""))
                val script = "XSBridge.Core.callbackJs({id:${data.id}, status:false, args:$result})"
                mWebView.javaCallJs(script)
            }

            override fun onDownloading(progress: Int) {

            }
        })
    }

    private val REQUEST_CODE_OPEN_FILE_CHOOSER = 101
    /**
     * These callbacks wait for an answer. The WebView expects each file chooser callback to be
     * answered exactly once, even with null or empty, before it will open another, so each one is
     * set to null after use.
     */
    var uploadFile: ValueCallback<Uri>? = null
    var uploadFiles: ValueCallback<Array<Uri>>? = null

    internal fun openFileChooseProcess(acceptTypes: Array<String>? = null) {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        if (null != acceptTypes) {
            i.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
        }
        startActivityForResult(Intent.createChooser(i, "fileChooserTag"), REQUEST_CODE_OPEN_FILE_CHOOSER)
    }

    /**
     * Routes results by request code: 188 to the photo picker, 10086 to the file picker, and
     * REQUEST_CODE_OPEN_FILE_CHOOSER to the WebView chooser callbacks. Any other code answers a
     * pending single-uri callback with null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (188 == requestCode) {
            dealOpenPhotoResult(resultCode, data)
        } else if (10086 == requestCode) {
            dealOpenFileChooseResult(resultCode, data)
        } else if (REQUEST_CODE_OPEN_FILE_CHOOSER == requestCode) {
            uploadFile?.also {
                it.onReceiveValue(if (null == data || Activity.RESULT_OK != resultCode) null else data.data)
                uploadFile = null
            }
            uploadFiles?.also { callback ->
                val result = if (null == data || Activity.RESULT_OK != resultCode) null else data.data
                if (null == result) {
                    callback.onReceiveValue(arrayOf())
                } else if ("OPPO R11" == Build.MODEL) {
                    AndPermission.with(this).runtime()
                        .permission(*Permission.Group.CAMERA)
                        .onGranted(Action<List<String>> { _ ->
                            callback.onReceiveValue(arrayOf(result))
                        }).onDenied(Action<List<String>> { _ ->
                        }).start()
                } else {
                    callback.onReceiveValue(arrayOf(result))
                }
                uploadFiles = null
            }
        } else {
            uploadFile?.also {
                it.onReceiveValue(null)
                uploadFile = null
            }
        }
    }

    //endregion

    //region 其他

    fun setIfKeyboardAutoAdaption(ifKeyboardAutoAdaption: Boolean = false) {
        // Only affects non-full-screen styles. When true, the keyboard listener stops sending
        // height changes to the page.
        this.ifKeyboardAutoAdaption = ifKeyboardAutoAdaption
    }

    /**
     * Keyboard heights arrive in px and are converted to dp before being sent to the page.
     * Full-screen pages are always told. Other styles are told only when keyboard auto-adaptation
     * is off.
     */
    private fun doRegisterKeyboardEvent() {
        activity?.let {
            KeyboardUtils.registerSoftInputChangedListener(it, object : KeyboardUtils.OnSoftInputChangedListener {
                override fun onSoftInputChanged(height: Int) {
                    val keyVal = SizeUtils.px2dp(height.toFloat())
                    Log.d(
                        "KeyboardUtilsTag",
                        "键盘高度发生变化:" + height + "  转化成DP：" + keyVal
                    )
                    if (style == WebPageStyle.FULL_SCREEN.value) {
                        tellH5KeyboardChanged(keyVal)
                    } else {
                        // 非全屏样式只在未开启键盘自动适配时通知h5
                        if (!ifKeyboardAutoAdaption) {
                            tellH5KeyboardChanged(keyVal)
                        }
                    }
                }
            })
        }
    }


    /**
     * All values are sent as strings. ifUseX5 is "true" when the WebView has an X5 extension, and
     * "false" when it runs without one.
     */
    private fun tellH5KeyboardChanged(height: Int) {
        val data = mapOf<String, Any>(
            "height" to height.toString(),
            "platform" to "android",
            "ifUseX5" to (mWebView.x5WebViewExtension != null).toString()
        )
        javaCallJs("onKeyboardHeightChange", data)
    }

    /**
     * Passes the current count, then increments it. The first appearance reports 0, and each later
     * onResume or unhide reports one more.
     */
    private fun webViewWillAppear() {
        javaCallJsDelegate.webViewWillAppear(inited)
        inited++
    }

    //endregion

}
