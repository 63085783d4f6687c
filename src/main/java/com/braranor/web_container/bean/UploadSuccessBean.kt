/*
 * Carries an upload reply: code, message, success flag and an optional string list.
 */
package com.braranor.web_container.bean

data class UploadSuccessBean(val code:Int,val message:String,val data:List<String>?,val success:Boolean)
