package com.braranor.web_container.inters

import java.io.IOException
import java.util.concurrent.ExecutionException
import org.json.JSONException

/**
 * Js call java协议
 *
 *
 */
interface JsCallJavaActions : JsCallFlutterActions {
    @Throws(JSONException::class)
    fun getValue(params: String): String

    /**
     * Unlike saveData, this returns nothing, so the caller has no reply to pass back.
     */
    @Throws(JSONException::class)
    fun saveValue(params: String)

    @Throws(JSONException::class)
    fun getValueSupportObject(params: String): String

    @Throws(JSONException::class)
    fun saveData(params: String): String

    @Throws(JSONException::class)
    fun removeValueFor(params: String): String

    /**
     * The clipboard pair declares no checked exception, so Java callers are not forced to catch
     * anything.
     */
    fun saveClipboardContent(params: String): String

    fun getClipboardContent(params: String): String

    @Throws(JSONException::class)
    fun clearDomain(params: String)

    /**
     * 打开识别扫描的页面
     * @param params String
     */
    fun scanCode(params: String)

    /**
     *
     * @param params String : sourceType 'fromCamera' 'fromGallery'
     */
    fun selectLocalFile(params: String)

    /**
     * 打开单张图片
     * @param params String : {url: String}
     */
    @Throws(JSONException::class)
    fun imageBrowser(params: String)

    /**
     * 打开视频播放
     * @param params String : {url: String}
     */
    @Throws(JSONException::class)
    fun playVideo(params: String)

    /**
     * 打开文件预览
     * @param params String { url: String }
     */
    fun previewFile(params: String)

    /**
     * 推入一级界面 保留当前未初始化的WebView视图
     * @param params String : {
     *  routeUrl: String,
     *  routeInfo: {
     *    url: String,
     *    title: String,
     *  }
     * }
     */
    @Throws(JSONException::class)
    fun pushPage(params: String)

    /**
     * 当前栈顶的WebView替换到另一个Web视图
     * @param params String
     * {
     *  routeUrl: String,
     *  routeInfo: {
     *    url: String,
     *    title: String,
     *  }
     * }
     */
    fun replaceCurrent(params: String)

    /**
     * 选择地址
     * @param params String
     *
     *
     * @return a string object contains of  params `addressInfo`
     */
    fun locationMapSelect(params: String): String

    /**
     * 到上一个界面
     * @param params String
     */
    fun popBack(params: String)

    /**
     * 跳转到对应容器的上层 rootUrl相同
     * @param params String
     */
    @Throws(JSONException::class)
    fun popBackTo(params: String)

    /**
     * 弹出到栈底
     */
    fun popRoot(params: String)

    /**
     * 改变应用状态主题
     * @param params String
     */
    @Throws(JSONException::class)
    fun setStatusBarStyle(params: String)

    /**
     *  打开一个App
     */
    @Throws(JSONException::class)
    fun openApp(params: String)

    /**
     * 拨打电话
     * @param params String
     */
    @Throws(JSONException::class)
    fun makePhoneCall(params: String)

    /**
     * Declared with a String result although it changes state; the returned value goes back to the
     * caller.
     */
    @Throws(JSONException::class)
    fun updateKeyboardAutoAdaption(params: String): String

    /**
     * 加载指定外部浏览器URL链接
     * @param params String
     * 可以传递任意的外部链接
     */
    @Throws(JSONException::class)
    fun openBrowser(params: String): String

    /**
     * 打开地图定位App
     * @param params String
     */
    fun openMapApp(params: String): String

    /**
     * JS调用下载
     *
     * @param params String  传递的参数 传递的下载写为json格式 通用的规范为：{downloadUrl:,extraUrl:}，downloadUrl下载的地址 extraUrl补充部分的地址
     */
    fun download(params: String)

    /**
     * 上传文件
     */
    fun upload(params: String,onSuccess:(String,String,Long)->Unit,onFailure:(String)->Unit)

    /**
     * Js调用Navigator.sendRequest进行请求
     *
     * @param params String 字符串结构为json
     */
    fun sendRequest(params: String)

    /**
     * 设置魔窗自定义属性标题
     * @param params String
     */
    @Throws(JSONException::class)
    fun setPageTitle(params: String)

    /**
     * 设置左导航栏按钮点击事件
     * @param params String
     *
     * 暂不支持传参
     */
    @Throws(JSONException::class)
    fun setLeadingAction(params: String)

    /**
     * 设置右导航栏按钮点击事件
     * @param params String
     *
     * 暂不支持传参
     */
    @Throws(JSONException::class)
    fun setTailingAction(params: String)

    /**
     * 用于Js打开系统【设置】页面能力
     *  @param params String
     */
    fun openSysSetting(params: String)

    /**
     * 系统拍照能力
     * @param params String
     */
    fun openCamera(params: String)

    /**
     * 相册选择器能力
     * @param params String
     */
    fun openPhoto(params: String)

    /**
     * 保存图片
     *
     *
     * @param params String
     * @return String
     */
    @Throws(IOException::class, InterruptedException::class, ExecutionException::class, JSONException::class)
    fun savePhoto(params: String): String

    /**
     * 更改页面样式
     *
     * @param params String
     */
    @Throws(JSONException::class)
    fun setPageStyle(params: String)

    /**
     * 获取App的版本号
     * @param params String
     * @return String
     */
    fun getAppVersion(params: String): String

    /**
     * 重新加载页面
     * @param params String
     */
    fun reloadPage(params: String)

    /**
     * 获取设备信息
     * @param params String
     */

    fun getDeviceInfo(params: String): String

    /**
     * 获取应用信息
     * @param params String
     * @return String
     */
    fun getAppInfo(params: String): String

    /**
     * 显示键盘
     * @param params String
     */
    fun showKeyboard(params: String)

    /**
     * 隐藏键盘
     * @param params String
     */
    fun hideKeyboard(params: String)

    /**
     * Returns Any?, so callers must not assume a String as with the neighbouring getters.
     */
    fun callAppUpdate(params: String): Any?

    /**
     * Heights come back as String, not as numbers.
     */
    fun getStatusBarHeight(params: String): String
    fun getNavigationBarHeight(params: String): String

    /**
     * Both take the same String params as the rest and return nothing.
     */
    fun shouldBlockPopGesture(params: String)
    fun triggerBackPressed(params: String)
}
