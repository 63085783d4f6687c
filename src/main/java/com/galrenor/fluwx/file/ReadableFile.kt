package com.galrenor.fluwx.file

/**
 * A file to share whose bytes are read on demand; [suffix] is its file-name ending.
 */
internal interface ReadableFile {
    val suffix: String

    suspend fun readByteArray(): ByteArray
}
