package com.example.parking_reminder

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * File Logger — writes timestamped logs to internal storage.
 *
 * Features:
 * - Synchronized file writing
 * - Auto-rotation when log exceeds MAX_LOG_SIZE_BYTES
 * - Human-readable timestamps (yyyy-MM-dd HH:mm:ss.SSS)
 * - Previous log kept as backup (_prev.txt)
 */
object FileLogger {

    private const val TAG = "FileLogger"
    private const val LOG_FILE_NAME = "parking_guard_log.txt"
    private const val SELF_HEAL_LOG_FILE_NAME = "parking_guard_self_heal_log.txt"
    private const val MAX_LOG_SIZE_BYTES = 512 * 1024L  // 512 KB

    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun log(context: Context, tag: String, message: String) {
        try {
            Log.d(tag, message)

            val logFile = File(context.filesDir, LOG_FILE_NAME)
            // The size is checked before appending, so a file can pass 512 KB by one entry before
            // it rotates. A missing file reports length 0 and is simply created.
            if (logFile.length() > MAX_LOG_SIZE_BYTES) {
                rotateLog(logFile)
            }

            val timestamp = dateFormat.format(Date())
            val entry = "$timestamp [$tag] $message\n"

            FileOutputStream(logFile, true).use { it.write(entry.toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write log", e)
        }
    }

    /**
     * Record a wake event to the self-heal log.
     * staleDurationMs: how long the app was stale before this wake
     */
    @Synchronized
    fun logWakeEvent(context: Context, source: String, staleDurationMs: Long, detail: String) {
        try {
            val logFile = File(context.filesDir, SELF_HEAL_LOG_FILE_NAME)
            if (logFile.length() > MAX_LOG_SIZE_BYTES) {
                rotateLog(logFile)
            }

            // Zero or negative durations are logged as 0s. Division truncates, so 90500 ms logs as
            // stale=90s.
            val staleSec = if (staleDurationMs > 0) staleDurationMs / 1000 else 0L
            val entry = buildString {
                append(dateFormat.format(Date())).append(" [Wake]")
                append(" source=").append(source)
                append(" stale=").append(staleSec).append("s")
                if (detail.isNotBlank()) append(" detail=").append(detail)
                append('\n')
            }

            FileOutputStream(logFile, true).use { it.write(entry.toByteArray(Charsets.UTF_8)) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write self-heal log", e)
        }
    }

    /**
     * Rotates the log: renames current log to _prev.txt, starts fresh.
     */
    private fun rotateLog(logFile: File) {
        try {
            // For example, parking_guard_log.txt becomes parking_guard_log_prev.txt in the same
            // directory.
            val prevFile = File(logFile.parent, logFile.nameWithoutExtension + "_prev.txt")
            // The old backup is removed first, so only one previous generation is ever kept.
            if (prevFile.exists()) prevFile.delete()
            logFile.renameTo(prevFile)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to rotate log", e)
            // If rotation throws, the current log is dropped so it cannot keep growing past the
            // limit.
            try { logFile.delete() } catch (_: Exception) {}
        }
    }

    /**
     * Returns the main parking log as a String for display.
     * @param maxLines Max lines to return (the most recent ones)
     */
    fun getLogContent(context: Context, maxLines: Int = 200): String {
        return try {
            val file = File(context.filesDir, LOG_FILE_NAME)
            if (!file.exists()) return "(empty)"
            // This reads the whole file, which rotation bounds to about 512 KB. A negative
            // maxLines throws inside the try and returns the error text.
            val lines = file.readLines()
            lines.takeLast(maxLines).joinToString("\n")
        } catch (e: Exception) {
            "Error reading log: ${e.message}"
        }
    }

    /**
     * Returns the wake-event log as a String for display.
     * @param maxLines Max lines to return (the most recent ones)
     */
    fun getWakeLogContent(context: Context, maxLines: Int = 200): String {
        return try {
            val file = File(context.filesDir, SELF_HEAL_LOG_FILE_NAME)
            if (!file.exists()) return "(empty)"
            val lines = file.readLines()
            lines.takeLast(maxLines).joinToString("\n")
        } catch (e: Exception) {
            "Error reading wake log: ${e.message}"
        }
    }
}
