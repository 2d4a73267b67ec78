/*
 * Appends one-line log records to a file in logDir and keeps at most one older file beside it.
 * write builds the line and clips it to maxBytes. If the append would push a non-empty file past
 * maxBytes, it first rotates that file to the rotated name, then appends. write is synchronized
 * per instance and swallows every exception.
 */
package com.brivito.guard.platform

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 文件日志存储（轻量、本地、无第三方依赖）：
 *
 * - 写入到 `<logDir>/guard.log`。
 * - 单文件硬上限 [MAX_BYTES]：超限则滚动为 `guard.log.1`（覆盖旧的）。
 * - 每行：时间戳 + 级别 + TAG + MESSAGE，换行符替换为空格。
 * - 同步写文件；业务热路径慎重调用。
 */
class LogStore(private val logDir: File, private val maxBytes: Long = MAX_BYTES) {

    private val logFile = File(logDir, FILE_NAME)
    private val rotatedFile = File(logDir, ROTATED_FILE_NAME)
    /**
     * SimpleDateFormat is not thread-safe; here it is only used from buildLine inside the
     * synchronized write.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }

    @Synchronized
    fun write(level: String, tag: String, message: String) {
        runCatching {
            val line = buildLine(level, tag, message)
            // A record longer than maxBytes is cut to maxBytes bytes, so no single record can
            // exceed the limit.
            val payload = line.toByteArray(Charsets.UTF_8).let { bytes ->
                if (bytes.size.toLong() > maxBytes) bytes.copyOf(maxBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) else bytes
            }
            if (!logDir.exists()) logDir.mkdirs()
            // Example with 1 MiB: a 1,048,500-byte file plus a 100-byte record gives 1,048,600 >
            // 1,048,576, so the file rotates and the record starts a new one. An empty file never
            // rotates.
            if (logFile.length() > 0 && logFile.length() + payload.size > maxBytes) {
                rotate()
            }
            FileOutputStream(logFile, true).use { stream ->
                stream.write(payload)
            }
        }
    }

    private fun buildLine(level: String, tag: String, message: String): String {
        // Newlines become spaces so each record stays on one line; the tag is capped at 64
        // characters and the message at 8192.
        val safeTag = tag.replace('\n', ' ').replace('\r', ' ').take(MAX_TAG_CHARS)
        val safeMsg = message.replace('\n', ' ').replace('\r', ' ').take(MAX_MESSAGE_CHARS)
        return "${timeFormat.format(Date())} $level/$safeTag $safeMsg\n"
    }

    private fun rotate() {
        if (rotatedFile.exists()) rotatedFile.delete()
        // The old rotated file is deleted first because File.renameTo can fail when the target
        // exists.
        if (!logFile.renameTo(rotatedFile)) {
            // renameTo 失败兜底：复制到滚动文件后删除主文件。
            runCatching {
                logFile.copyTo(rotatedFile, overwrite = true)
                logFile.delete()
            }
        }
    }

    companion object {
        /** 日志子目录名。 */
        const val DIRECTORY = "logs"

        /** 日志主文件名。 */
        const val FILE_NAME = "guard.log"

        /** 滚动文件名（保留一份旧日志）。 */
        const val ROTATED_FILE_NAME = "guard.log.1"

        /** 单文件上限：1 MiB。 */
        const val MAX_BYTES = 1024L * 1024L

        private const val MAX_TAG_CHARS = 64
        private const val MAX_MESSAGE_CHARS = 8 * 1024
    }
}
