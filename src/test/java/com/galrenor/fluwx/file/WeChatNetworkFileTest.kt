/*
 * Serves a temporary directory through a local BackendServer and checks that
 * WeChatNetworkFile.readByteArray returns the bytes behind a URL. For a missing file it returns an
 * empty array instead of throwing.
 */
package com.galrenor.fluwx.file

import backend.BackendServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeChatNetworkFileTest {
    @Test
    fun readsTheBytesOfAUrlAndNothingOnAFailure() {
        val root = Files.createTempDirectory("fluwx").toFile()
        File(root, "share.png").writeBytes(byteArrayOf(1, 2, 3))
        val server = BackendServer(root).start()
        try {
            val file = WeChatNetworkFile(server.url() + "share.png", ".png")
            assertArrayEquals(byteArrayOf(1, 2, 3), runBlocking { file.readByteArray() })
            assertEquals(0, runBlocking { WeChatNetworkFile(server.url() + "missing.png", ".png").readByteArray() }.size)
        } finally {
            // The server is stopped even when an assertion fails, so it does not outlive the test.
            server.stop()
        }
    }
}
