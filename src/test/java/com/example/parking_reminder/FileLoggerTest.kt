/*
 * Checks log rotation. The current log starts one byte over 512 KiB and an older generation
 * already sits in the prev file. The next log call must move the current file into prev, replacing
 * the old one, and start a fresh log holding only the new line.
 */
package com.example.parking_reminder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileLoggerTest {

    @Test
    fun logPast512KbRotatesIntoTheOnePrevFile() {
        val app = RuntimeEnvironment.getApplication()
        val prev = File(app.filesDir, "parking_guard_log_prev.txt").apply { writeText("older generation") }
        File(app.filesDir, "parking_guard_log.txt").writeText("x".repeat(512 * 1024 + 1))

        FileLogger.log(app, "Test", "after rotation")

        assertEquals(512 * 1024L + 1, prev.length())
        val content = FileLogger.getLogContent(app)
        assertTrue(content, content.endsWith(" [Test] after rotation") && content.lines().size == 1)
    }
}
