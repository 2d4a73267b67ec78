/*
 * Defines the contract for reading and saving the guard's quiz settings, so other code need not
 * depend on DataStore directly.
 */
package com.brivito.guard.data.local

import kotlinx.coroutines.flow.Flow

interface LocalSettingsStore {
    val quizEnabled: Flow<Boolean>

    suspend fun snapshot(): LocalSettingsSnapshot

    suspend fun saveEnabled(enabled: Boolean)

    suspend fun saveElapsedSeconds(seconds: Long)

    suspend fun saveLastQuestionId(id: String?)
}
