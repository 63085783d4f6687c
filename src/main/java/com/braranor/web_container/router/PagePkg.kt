/*
 * Pairs a target activity class with the permissions it needs; the default is none.
 */
package com.braranor.web_container.router

data class PagePkg(
    val clz: Class<*>,
    val permissionList: List<String> = listOf()
)
