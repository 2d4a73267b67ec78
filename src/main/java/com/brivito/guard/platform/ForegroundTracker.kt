/*
 * Holds the last reported foreground package. update trims its input and ignores null, blank or
 * unchanged names, so collectors see only real switches and the value never goes back to null once
 * set.
 */
package com.brivito.guard.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ForegroundTracker {
    private val _packageName = MutableStateFlow<String?>(null)
    val packageName: StateFlow<String?> = _packageName.asStateFlow()

    fun update(pkg: CharSequence?) {
        val value = pkg?.toString()?.trim().orEmpty()
        if (value.isNotEmpty() && value != _packageName.value) {
            _packageName.value = value
        }
    }
}
