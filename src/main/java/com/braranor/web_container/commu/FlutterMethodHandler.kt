/*
 * Routes Flutter method-channel calls to native code. initHandler binds one channel on the
 * FlutterBoost engine and answers three built-in methods itself: offline package update, offline
 * package listing and single-image album picking. Any other name falls through to handlers added
 * through registerAction. Those handlers live in a shared list that is read when each call
 * arrives, so they may be added before or after initHandler. initHandler must run before any call
 * arrives, because the channel is created there.
 */
package com.braranor.web_container.commu

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log

import com.blankj.utilcode.util.ActivityUtils
import com.idlefish.flutterboost.FlutterBoost
import com.luck.picture.lib.PictureSelectionModel
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.talderex.lib_offline_res_match.core.controller.ResUpdateController
import com.braranor.web_container.util.GlideEngine

import io.flutter.plugin.common.MethodChannel

object FlutterMethodHandler {
    private var mContext: Context? = null
    private val invokers: MutableList<NativeInvoker> = ArrayList()
    private const val OPEN_ALBUM = "openAlbum"
    private const val OPEN_CAMERA = "openCamera"
    private const val SHOW_OFFLINE_PACKAGE_BEAN = "showOfflinePackageBean"
    private const val UPDATE_OFFLINE_PACKAGE = "updateOfflinePackage"
    private lateinit var methodChannel:MethodChannel
    /**
     * Pairs a method name with the handler that receives the call's argument map and the Result it
     * replies through.
     */
    data class NativeInvoker(val method: String, val deal: (Map<String, Any?>, MethodChannel.Result) -> Unit)
    /**
     * 调用方法
     */
    private fun invokeMethod(method: String, params: Map<String, Any?>, result: MethodChannel.Result) {
        /**
         * Every invoker whose name matches runs, in registration order, not just the first one
         * found.
         */
        for (invoker in invokers) {
            if (invoker.method == method) {
                invoker.deal(params, result)
            }
        }
    }

    /**
     * Lets the channel handler choose between a registered invoker and notImplemented before any
     * arguments are converted.
     */
    private fun judgeContain(method: String):Boolean{
        for (invoker in invokers) {
            if (invoker.method == method) {
              return true
            }
        }
        return false
    }
    fun initHandler(context: Context,channelName:String) {
        mContext = context
        methodChannel =MethodChannel(
            FlutterBoost.instance().engine().dartExecutor,channelName)
        // Built-in names are tested first, so a registered invoker with one of those names is
        // never reached.
        methodChannel.setMethodCallHandler { call, result ->
            Log.d("methodChannelTag", call.method)
            if (call.method == UPDATE_OFFLINE_PACKAGE) {
                // The controller reports a success flag and a message through this callback, and
                // the reply joins them into one string; for example, true and "ok" give "true ok".
                ResUpdateController.requestNetResViaFlutter(object :Function2<Boolean,String,Unit>{
                    override fun invoke(p1: Boolean,msg:String) {
                        // Flutter expects channel replies on the platform main thread, and this
                        // callback may come from another thread, so the reply is posted to the
                        // main looper.
                        val handler2 = Handler(Looper.getMainLooper())
                        handler2.post { result.success("${p1} ${msg}") }
                    }
                })
            } else if (call.method == SHOW_OFFLINE_PACKAGE_BEAN) {
                // Replies with a map whose single key fileNames holds whatever the controller
                // lists.
                result.success(mapOf("fileNames" to ResUpdateController.showOfflinePackageBean()))
            } else if (call.method == OPEN_ALBUM) {
                Log.d("topActivityTag", "" + ActivityUtils.getTopActivity())
                // The picker opens on the current top activity rather than on the stored context,
                // shows images only and allows at most one selection.
                val selectionModel: PictureSelectionModel = PictureSelector.create(ActivityUtils.getTopActivity())
                    .openGallery(PictureMimeType.ofImage())
                selectionModel.imageEngine(GlideEngine.createGlideEngine())
                selectionModel.maxSelectNum(1)
                selectionModel.forResult(object : OnResultCallbackListener<LocalMedia?>{
                        override fun onResult(result2:List<LocalMedia?>?) {
                            Log.d("topActivityTag", "res->"+result2)
                            if(result2 == null )return
                            // Only the first entry is read; an empty or null realPath falls back
                            // to path, then to an empty string.
                            var pathStr = result2[0]?.realPath?:""
                            Log.d("topActivityTag", "realPath->"+pathStr)
                            if(TextUtils.isEmpty(pathStr)) {
                                pathStr = result2[0]?.path?:""
                                Log.d("topActivityTag", "path->"+pathStr)
                            }
                            // Flutter receives a map with the single key imagePath holding the
                            // chosen path, which may be empty.
                            result.success(mapOf<String,Any>("imagePath" to pathStr ))
                        }

                        override fun onCancel() {
                            // A cancelled pick answers with an empty string rather than a map, so
                            // Dart callers must handle both shapes.
                            result.success("")
                        }
                    })
            } else {
                if(judgeContain(call.method)) {
                    // Arguments that are not a map, including null, become an empty map, so
                    // handlers always receive a map.
                    val params = (call.arguments as? Map<String, Any?>).orEmpty()
                    invokeMethod(call.method, params, result)
                }else{
                    // Unknown names are reported back as not implemented instead of being left
                    // unanswered.
                    result.notImplemented();
                }
            }
        }
    }

    /**
     * 增加侦听点
     */
    fun registerAction(method: String, deal: (Map<String, Any?>, MethodChannel.Result) -> Unit) {
        // Duplicates are kept; registering a name twice makes both handlers run for one call.
        invokers.add(NativeInvoker(method, deal))
    }

}
