package com.braranor.web_container.router

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.talderex.lib_offline_res_match.context.ContextDep
import com.talderex.lib_offline_res_match.util.LogOutputUtil
import com.braranor.web_container.util.ActivityStackUtil

object PageRouter {

    /***
     * 处理url，跳转页面
     *
     * @return true 已经分发事件了 false 未分发成功或者没有处理事件器
     */
    fun openPageByUrl(
        url: String,
        params: Map<String, Any?>,
        index: Int = 0,
        activity: Activity? = null,
        animation: Boolean = true
    ): Boolean {
        val path = url.split("?")[0]
        log("path:$path || params: $params")
        try {
            if (judgeFlutterPagesContain(path)) {
                return jumpFlutterPageFunc(path, activity ?: ContextDep.context(), index, params)
            }
            // The default dispatcher claims no path, so this branch does nothing until init is
            // called.
            if (pageDispatch.contains(path))
                return pageDispatch.dispatch(path)
            // Returns true even when no page matched; in that case the error message is shown as a
            // toast instead.
            if (url.startsWith("sample://nativePage")) {
                val msg = dispatchGotoNativePage(ContextDep.context(), params, animation)
                if (msg.isNotEmpty()) ToastUtils.showShort(msg)
                return true
            }
            return false
        } catch (e: Throwable) {
            return false
        }
    }


    /***
     * 跳转原生页面 -> tag:jumpTag , params: jumpParams
     *
     */
    private fun dispatchGotoNativePage(
        context: Context,
        map: Map<String, Any?>,
        animation: Boolean
    ):String {
        // Expects params["query"] to be a map whose jumpTag and jumpParams are Strings, as
        // generateParamMap builds it. A missing query leaves jumpTag empty, so the lookup below
        // finds nothing.
        var jumpTag: String = ""
        var jumpParams: String? = null
        Log.d("xxxxx234sf","0")
        (map["query"].let {
            if (it is Map<*, *>) it as Map<String, Any?>
            else null
        })?.let {
            jumpTag = (it["jumpTag"] as String?)?:""
            jumpParams = (it["jumpParams"] as String?)?:""
        }
        Log.d("xxxxx234sf","1")
        // The tag must match a PrePageName constant's name before the registry is consulted.
        val clz =
            (if (judgeNativePageContain(jumpTag))
                NativePageRegister.get(jumpTag)
            else null)?.clz
        Log.d("xxxxx234sf","2->$clz")
        clz?.run {
            val permissions = NativePageRegister.get(jumpTag)?.permissionList
            Log.d("xxxxx234sf","3")
            val intent = Intent(context, this)
            // 如果有路由参数
            jumpParams?.let {
                // The new-task flag and the extra are added only when parameters exist.
                // MapActivity reads this extra under the same key.
                if (it.isNotEmpty()) {
                    intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.putExtra("jumpParams", it)
                }
            }
            Log.d("xxxxx234sf","4")
            // With no permissions the activity starts at once. Otherwise it starts only from the
            // permission callback.
            if (permissions.isNullOrEmpty()) {
                startNewActivity(intent, animation, context)
                Log.d("xxxxx234sf","5")
            } else {
                PermissionUtils.permission(*permissions.toTypedArray()).run {
                    this.callback(object : PermissionUtils.FullCallback {
                        override fun onGranted(list: List<String>) {
                            Log.d("xxxxx234sf","7")
                            // Compares the granted count with the requested count, so a partial
                            // grant shows a toast instead of launching.
                            if (list.size == permissions.size) {
                                startNewActivity(intent, animation, context)
                            } else {
                                ToastUtils.showLong("权限申请失败,请手动授予权限")
                            }
                        }

                        override fun onDenied(deniedForever: List<String>, list: List<String>) {
                            // A permanent denial is told apart from an ordinary one.
                            if (deniedForever.isNotEmpty()) {
                                ToastUtils.showLong("被永久拒绝授权，请手动授予权限")
                                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                PermissionUtils.launchAppDetailsSettings()
                            } else {
                                ToastUtils.showLong("获取权限失败")
                            }
                        }
                    })
                    this.request()
                }
            }
            // Returned before any permission answer arrives. The empty string tells openPageByUrl
            // to show no toast.
            return ""
        }
        return "PageRouter: Check if native path is not correct ? $jumpTag"
    }

    private fun startNewActivity(intent: Intent, animation: Boolean, context: Context) {
        // Prefers the first entry of the current activity stack as the launcher, so the transition
        // override below can apply. Otherwise it falls back to the given context.
        val anchor = ActivityStackUtil.getCurrentStack()[0]
        if (anchor is Activity) {
            anchor.startActivity(intent)
            // overridePendingTransition(0, 0) right after startActivity suppresses the transition
            // animation.
            if (!animation) anchor.overridePendingTransition(
                0,
                0
            ) // activity transition disable
        } else {
            context.startActivity(intent)
        }
    }

    /**
     * Checks only the enum names, not what NativePageRegister's map holds.
     */
    private fun judgeNativePageContain(path: String) =
        NativePageRegister.PrePageName.values().find { it.name == path } != null

    private fun judgeFlutterPagesContain(path: String):Boolean {
        Log.d("xxxxx234sf","judgeFlutterPagesContain")
        return FlutterPageRegister.contains(path)
    }

    private fun log(msg: String) {
        Log.d("openPageByUrlTag", msg)
        LogOutputUtil.writeExactLogByLine("openPageByUrlTag", msg)
    }


    // ======== interface =========== //
    interface PageDispatch {

        // return true 处理了事件
        fun dispatch(url: String): Boolean

        // 处理器是否包含路径
        fun contains(key: String): Boolean
    }


    /**
     * The default dispatcher claims nothing, until init replaces it.
     */
    private var pageDispatch: PageDispatch = object : PageDispatch {
        override fun contains(key: String): Boolean = false
        override fun dispatch(url: String): Boolean = false
    }

    fun init(pageDispatch: PageDispatch) {
        PageRouter.pageDispatch = pageDispatch
    }


    private lateinit var jumpFlutterPageFunc: (
            /*arg1 path*/ String,
            /*arg2 activity*/ Context,
            /*arg3 jump flag for result*/ Int,
            /*arg4 params*/ Map<String, Any?>
    ) -> /*返回 是否跳转成功*/Boolean

    fun initFlutterFunc(
        func: (
                /*arg1 path*/ String,
                /*arg2 activity*/ Context,
                /*arg3 jump flag for result*/ Int,
                /*arg4 params*/ Map<String, Any?>
        ) -> /*返回 是否跳转成功*/Boolean
    ) {
        jumpFlutterPageFunc = func
    }

    /**
     * generateParamMap("NATIVE_MAP_SELECTED_POINT", mapOf("radius" to "800")) yields
     * {query={jumpTag=NATIVE_MAP_SELECTED_POINT, jumpParams={"radius":"800"}}}. This is the shape
     * dispatchGotoNativePage reads and SelectMapPointBean parses.
     */
    fun generateParamMap(target: String, jumpParams: Any? = null): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        val query = mapOf(
            "jumpTag" to target,
            "jumpParams" to GsonUtils.toJson(jumpParams)
        )
        map["query"] = query
        return map
    }

}
