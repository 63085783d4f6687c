/*
 * Describes one uploaded file by its URL, file name and size.
 */
package com.braranor.web_container.bean

data class UploadFileEntity(val url:String,val fileName:String,val size:Long)
