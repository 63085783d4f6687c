/*
 * Fetches a file named by a URL string over HTTP GET on the IO dispatcher and returns its bytes.
 * The constructor only accepts a String source. An I/O error, a missing body or an unsuccessful
 * status each give an empty array instead of an exception.
 */
package com.galrenor.fluwx.file

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

internal class WeChatNetworkFile(
  val source: Any,
  override val suffix: String
) : ReadableFile {
  private val path: String

  init {
    when (source) {
      is String -> path = source
      else -> throw IllegalArgumentException("source should be String but it's ${source.javaClass.name}")
    }
  }

  override suspend fun readByteArray(): ByteArray = withContext(Dispatchers.IO) {
    val client = OkHttpClient.Builder().build()
    val request = Request.Builder().apply {
      url(path)
      get()
    }.build()
    try {
      val response = client.newCall(request).execute()
      // Both a null body and a non-2xx status fall through to ByteArray(0).
      response.body()?.run { if (response.isSuccessful) bytes() else ByteArray(0) } ?: ByteArray(0)
    } catch (exception: IOException) {
      Log.w("Fluwx", "reading file from $path failed")
      ByteArray(0)
    }
  }

}
