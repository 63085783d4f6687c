package com.braranor.web_container.bean

/**
 * 网页 upload 的参数 {url, path, params{objectName}, header{Authorization,deviceId,appVersion}}
 */
data class UploadBean(val path: String?, val url: String, val params: UploadParams?, val header: UploadHeader?)

data class UploadParams(val objectName: String)
