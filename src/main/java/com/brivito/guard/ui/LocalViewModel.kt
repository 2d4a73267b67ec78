/*
 * Exposes the guard engine's enabled flag, state and second counters to the UI as StateFlows, and
 * flips the enabled flag on request. Its Factory ignores the requested class and always builds a
 * LocalViewModel from the container's engine and question bank size.
 */
package com.brivito.guard.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivito.guard.di.AppContainer
import com.brivito.guard.domain.LocalGuardEngine
import com.brivito.guard.domain.LocalGuardState
import kotlinx.coroutines.flow.StateFlow

class LocalViewModel(
    private val engine: LocalGuardEngine,
    val questionCount: Int,
) : ViewModel() {
    val enabled: StateFlow<Boolean> = engine.enabled
    val state: StateFlow<LocalGuardState> = engine.state
    val elapsedSeconds: StateFlow<Long> = engine.elapsedSeconds
    val remainingSeconds: StateFlow<Long> = engine.remainingSeconds

    fun toggleQuiz() {
        // Each call inverts whatever value the flow holds at that moment.
        engine.setEnabled(!enabled.value)
    }

    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LocalViewModel(container.guardEngine, container.questionBank.size) as T
        }
    }
}
