/*
 * Keeps the guard's quiz settings (an enabled flag, an elapsed-seconds count and the last question
 * id) in a Preferences DataStore file named "local_guard". quizEnabled streams only the enabled
 * flag, while snapshot reads all three values once. Each save method runs its own edit transaction
 * on a single key, so the saves may be called in any order.
 */
package com.brivito.guard.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * A top-level delegate gives one DataStore per process for this file name, and DataStore needs a
 * single active instance per file.
 */
private val Context.localGuardDataStore by preferencesDataStore(name = "local_guard")

class LocalSettings(private val context: Context) : LocalSettingsStore {
    // Changes to the elapsed or question keys also emit new preferences, and distinctUntilChanged
    // keeps those from reaching collectors as repeated booleans.
    override val quizEnabled: Flow<Boolean> = context.localGuardDataStore.data.map { preferences ->
        preferences[KEY_ENABLED] ?: DEFAULT_ENABLED
    }
    .distinctUntilChanged()

    override suspend fun snapshot(): LocalSettingsSnapshot {
        // first() takes the stored values once rather than observing them.
        val preferences = context.localGuardDataStore.data.first()
        return LocalSettingsSnapshot(
            enabled = preferences[KEY_ENABLED] ?: DEFAULT_ENABLED,
            elapsedSeconds = preferences[KEY_ELAPSED] ?: 0L,
            lastQuestionId = preferences[KEY_LAST_QUESTION]
        )
    }

    override suspend fun saveEnabled(enabled: Boolean) {
        context.localGuardDataStore.edit { preferences ->
            preferences[KEY_ENABLED] = enabled
        }
    }

    override suspend fun saveElapsedSeconds(seconds: Long) {
        context.localGuardDataStore.edit { preferences ->
            preferences[KEY_ELAPSED] = seconds.coerceAtLeast(0L)
        }
    }

    override suspend fun saveLastQuestionId(id: String?) {
        context.localGuardDataStore.edit { preferences ->
            if (id.isNullOrBlank()) {
                preferences.remove(KEY_LAST_QUESTION)
            } else {
                preferences[KEY_LAST_QUESTION] = id
            }
        }
    }

    private companion object {
        /**
         * An absent key reads as enabled in both the flow and snapshot.
         */
        const val DEFAULT_ENABLED = true
        val KEY_ENABLED = booleanPreferencesKey("quiz_enabled")
        val KEY_ELAPSED = longPreferencesKey("elapsed_seconds")
        val KEY_LAST_QUESTION = stringPreferencesKey("last_question_id")
    }
}
