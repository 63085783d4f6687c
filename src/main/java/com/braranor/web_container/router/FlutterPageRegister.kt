/*
 * Holds the route paths that PageRouter hands to the Flutter jump function.
 */
package com.braranor.web_container.router

object FlutterPageRegister {

    private val set = mutableSetOf<String>()

    internal fun contains(path:String) = set.contains(path)

    fun reg(path:String) {
        set.add(path)
    }


}
