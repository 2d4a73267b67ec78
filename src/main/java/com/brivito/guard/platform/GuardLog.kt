/*
 * Sends each message to Logcat, keeps the latest 120 lines in memory as a StateFlow for display,
 * and after install also writes the message to a LogStore under filesDir. The one-argument
 * overloads use the OQG_GUARD tag.
 */
package com.brivito.guard.platform

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object GuardLog {
    private const val TAG = "OQG_GUARD"
    private const val MAX_LINES = 120

    private val lines = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val _recent = MutableStateFlow<List<String>>(emptyList())
    val recent: StateFlow<List<String>> = _recent.asStateFlow()

    @Volatile
    private var store: LogStore? = null

    fun install(context: Context) {
        // Only the first install creates the store, and later calls keep it.
        if (store == null) {
            store = LogStore(File(context.filesDir, LogStore.DIRECTORY))
        }
    }

    fun i(message: String) = i(TAG, message)
    fun i(tag: String, message: String) {
        Log.i(tag, message)
        record("I", tag, message)
    }

    fun w(message: String) = w(TAG, message)
    fun w(tag: String, message: String) {
        Log.w(tag, message)
        record("W", tag, message)
    }

    fun e(message: String, throwable: Throwable? = null) = e(TAG, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        // The throwable is reduced to "message: ClassName: detail" for the buffer and file, and
        // only Logcat receives the full stack trace.
        val payload = if (throwable != null) "$message: ${throwable.javaClass.simpleName}: ${throwable.message}" else message
        record("E", tag, payload)
    }

    private fun record(level: String, tag: String, message: String) {
        // The lock keeps append, trim and snapshot together, and the list it publishes is a copy,
        // so collectors never see it change.
        synchronized(lines) {
            lines.addLast("${timeFormat.format(Date())} $level $message")
            // Once the buffer holds 120 lines, the 121st entry evicts the oldest one.
            while (lines.size > MAX_LINES) lines.removeFirst()
            _recent.value = lines.toList()
        }
        // The store stays null until install runs, so earlier messages reach only Logcat and the
        // memory buffer.
        store?.write(level, tag, message)
    }
}
