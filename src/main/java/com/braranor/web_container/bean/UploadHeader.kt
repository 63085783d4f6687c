/*
 * Groups the authorization, device id and app version strings of an upload header.
 */
package com.braranor.web_container.bean

data class UploadHeader(val Authorization:String,val deviceId:String,val appVersion:String)
