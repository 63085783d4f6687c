/*
 * Decides whether a URL opened in a web page fragment is taken over by native code. Listeners
 * added through addJumpType are checked in order against the URL's scheme and authority, and each
 * matching one performs the jump. Hosts in a white list skip the listeners entirely; that list is
 * a string set persisted under one preferences key. The helper is a process-wide singleton, so
 * every caller shares the same listeners and the same list.
 */
package com.braranor.web_container.commu

import android.net.Uri
import android.os.Looper

import com.blankj.utilcode.util.SPUtils
import com.braranor.web_container.core.WebPageFragment
import com.braranor.web_container.inters.JsCallJavaActions

class JumpLinkHelper private constructor(){


    companion object {
        @Volatile
        private var mInstance:JumpLinkHelper?=null

        /**
         * Double-checked locking on the volatile field creates the single instance once, even when
         * threads race.
         */
        fun getInstance():JumpLinkHelper {
            if (mInstance == null) {
                synchronized(JumpLinkHelper::class.java) {
                    if (mInstance == null)
                        mInstance = JumpLinkHelper()
                }
            }
            return mInstance!!
        }
    }

    /**
     * Contract for one jump type: isForType selects by scheme and authority, and onJump performs
     * the jump and returns whether the URL was handled.
     */
    interface JumpTypeListener{
        fun getName(): String
        fun isForType(schemeStr: String, authority: String): Boolean
        fun onJump(fragment: WebPageFragment,url:String, authority: String, path: String,action: JsCallJavaActions, isWhiteList:Boolean=false): Boolean

    }
    private val listeners = ArrayList<JumpTypeListener>()
    /**
     * A listener already added is not added again, so each one runs once per jump.
     */
    fun addJumpType(lis: JumpTypeListener) {
        if (!listeners.contains(lis)) listeners.add(lis)
    }
    private val spKey = "whiteHostList"
    fun getSpKey() = spKey
    /**
     * Returns false and writes nothing when the host is already listed; otherwise it saves a new
     * set with the host added, so {a} becomes {a, b}.
     */
    fun addWhiteHost(host:String):Boolean {
        val userSp = SPUtils.getInstance()
        val set = userSp.getStringSet(spKey)
        if (set.contains(host))  return false
        val curSet = set+host
        SPUtils.getInstance().put(spKey,curSet)
        return true
    }

    /**
     * Mirrors addWhiteHost: it returns false when the host is absent, and otherwise saves the set
     * without that host.
     */
    fun removeWhiteHostList(host:String):Boolean {
        val userSp = SPUtils.getInstance()
        val set = userSp.getStringSet(spKey)
        if (!set.contains(host))  return false
        val curSet = set-host
        SPUtils.getInstance().put(spKey,curSet)
        return true
    }

    fun getWhiteHostList():Set<String> {
        val userSp = SPUtils.getInstance()
        val set = userSp.getStringSet(spKey)
        // An empty stored set is seeded with one default host and then read back from storage.
        if (set.size == 0) {
            addWhiteHost("webhost.example")
            return SPUtils.getInstance().getStringSet(spKey)
        }
        return set
    }

    fun onJumpResult(ctx: WebPageFragment, url: String, action: JsCallJavaActions, isWhiteList:Boolean=false): Boolean {
        // When called off the main thread it answers false at once and leaves the URL unhandled.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false
        }
        val uri = Uri.parse(url)
        val schemeStr = uri.scheme ?: ""
        val pathStr = uri.path ?: ""
        val hostStr = uri.host ?: ""
        val authorityStr = uri.authority ?: ""
        // White-listed hosts are matched on the host alone, without the port, and return false
        // before any listener sees them.
        if(getWhiteHostList().contains(hostStr) ) return false
        var returnVal = false
        // Every matching listener runs; the result is the value from the last matching one, or
        // false when none match.
        listeners.forEach {listener->
            if (listener.isForType(schemeStr,authorityStr)) {
               returnVal = listener.onJump(ctx, url,authorityStr, pathStr, action,isWhiteList)
            }
        }
        return returnVal
    }



}
