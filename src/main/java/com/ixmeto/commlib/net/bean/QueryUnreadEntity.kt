/*
 * Holds one response made of a status code, message text, an integer payload and a success flag.
 */
package com.ixmeto.commlib.net.bean

data class QueryUnreadEntity(
    val code: Int,
    val message: String,
    val data : Int,//是否有未读消息
    val success: Boolean
)
