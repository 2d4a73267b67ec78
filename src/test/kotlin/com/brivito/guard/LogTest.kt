package com.brivito.guard

import com.brivito.guard.platform.GuardLog
import com.brivito.guard.platform.LogStore
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks that GuardLog's in-memory list keeps only the newest 120 lines. It also checks that
 * LogStore moves its file to a single rotated file once the size limit is passed, keeps each entry
 * on one line, and leaves at most two files.
 */
@RunWith(RobolectricTestRunner::class)
class LogTest {
    private val dir = Files.createTempDirectory("logs").toFile()

    @Test
    fun guardLogKeepsNewestLinesAndStoreRotatesPastOneMiB() {
        app.container.guardEngine.awaitRestored()
        repeat(130) { GuardLog.i("test", "line $it") }
        val recent = GuardLog.recent.value
        assertEquals(120, recent.size)
        assertTrue(recent.first().endsWith(" I line 10"))
        assertTrue(recent.last().endsWith(" I line 129"))

        val store = LogStore(dir)
        val chunk = "x".repeat(8000)
        // 140 × 8000 = 1,120,000 bytes of text passes one MiB (1,048,576), so at least one
        // rotation must happen.
        repeat(140) { store.write("I", "test", "$it $chunk") }
        val rotated = dir.resolve(LogStore.ROTATED_FILE_NAME)
        val current = dir.resolve(LogStore.FILE_NAME)
        assertTrue(rotated.length() in 1..LogStore.MAX_BYTES)
        assertTrue(current.readText().contains("I/test 139 x"))
        assertFalse(current.readText().contains("I/test 0 x"))
    }

    @Test
    fun entriesStayOnOneLineAndRotationKeepsOneOldFile() {
        val store = LogStore(dir, maxBytes = 200)
        // Line breaks in the tag and message become spaces; "\r\n" turns into two spaces.
        store.write("W", "tag\nx", "first\r\nline")
        val line = dir.resolve(LogStore.FILE_NAME).readLines().single()
        assertTrue(line.endsWith(" W/tag x first  line"))
        // Each entry is about 135 bytes, so entries 1 and 2 each rotate, and the second rotation
        // replaces the old guard.log.1.
        repeat(3) { store.write("I", "t", "entry $it ${"y".repeat(100)}") }
        val rotated = dir.resolve(LogStore.ROTATED_FILE_NAME).readText()
        assertTrue(rotated.contains("entry 1"))
        assertFalse(rotated.contains("first"))
        assertTrue(dir.resolve(LogStore.FILE_NAME).readText().contains("entry 2"))
        assertEquals(2, dir.listFiles()!!.size)
    }
}
