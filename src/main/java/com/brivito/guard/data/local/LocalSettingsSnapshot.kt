/*
 * Holds the stored settings as read at one moment.
 */
package com.brivito.guard.data.local

data class LocalSettingsSnapshot(
    val enabled: Boolean,
    val elapsedSeconds: Long,
    val lastQuestionId: String?
)
