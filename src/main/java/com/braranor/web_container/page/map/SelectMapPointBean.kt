/*
 * Carries the map page's launch parameters decoded from JSON. parse turns any decoding error into
 * null, so callers such as MapActivity only need a null check.
 */
package com.braranor.web_container.page.map

import com.blankj.utilcode.util.GsonUtils

class SelectMapPointBean(
    val radius:String
) {
    companion object{
        fun parse(jsonStr:String): SelectMapPointBean? {
            return try {
                GsonUtils.fromJson(jsonStr, SelectMapPointBean::class.java)
            }catch (e:Throwable){
                null
            }
        }
    }

    override fun toString(): String {
        return """
            radius:$radius
        """.trimIndent()
    }

}
