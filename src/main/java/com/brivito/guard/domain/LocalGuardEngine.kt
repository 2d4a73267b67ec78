/*
 * Counts seconds of media playback and moves the guard into a quiz-required state once a fixed
 * interval is reached, exposing the state, counters and last question as read-only flows.
 * Construction launches two coroutines on the given scope. One restores the enabled flag, elapsed
 * time and last question from the settings store. The other ticks every tickMillis but does
 * nothing until that restore sets ready. Outside callers drive the quiz through the callbacks, and
 * a passed quiz resets the timer, while persist writes the enabled flag and elapsed seconds back
 * only when either has changed since the last save.
 */
package com.brivito.guard.domain

import com.brivito.guard.data.foreground.PlaybackSource
import com.brivito.guard.data.local.LocalSettingsStore
import com.brivito.guard.platform.GuardLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Fully-local guard. Accumulates elapsed playback time from its playback source
 * and requires a quiz once the interval is reached.
 */
class LocalGuardEngine(
    private val settings: LocalSettingsStore,
    private val playback: PlaybackSource,
    private val scope: CoroutineScope,
    val intervalSeconds: Long = DEFAULT_INTERVAL_SECONDS,
    /** Tick every 1 second by default. */
    private val tickMillis: Long = 1_000L,
    private val persistEveryTicks: Int = 10
) {
    private val _state = MutableStateFlow(LocalGuardState.IDLE)
    val state: StateFlow<LocalGuardState> = _state.asStateFlow()

    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _elapsedSeconds = MutableStateFlow(0L)
    val elapsedSeconds: StateFlow<Long> = _elapsedSeconds.asStateFlow()

    /**
     * Starts at the full interval, so observers see a full countdown before restore has run.
     */
    private val _remainingSeconds = MutableStateFlow(intervalSeconds)
    val remainingSeconds: StateFlow<Long> = _remainingSeconds.asStateFlow()

    private val _lastQuestionId = MutableStateFlow<String?>(null)
    val lastQuestionId: StateFlow<String?> = _lastQuestionId.asStateFlow()

    /**
     * Set by the restore coroutine and read by the tick loop, which may run on another thread; it
     * keeps ticks from counting or overwriting elapsed before the stored values are loaded.
     */
    @Volatile
    private var ready = false

    private var tickCount = 0
    /**
     * The sentinels -1 and null never match real values, so the first persist call always writes.
     */
    private var lastSavedElapsed = -1L
    private var lastSavedEnabled: Boolean? = null

    init {
        scope.launch { restore() }
        scope.launch { tickLoop() }
    }

    /** User enable/disable. */
    fun setEnabled(value: Boolean) {
        // Repeating the current value returns early, so it neither resets the timer nor persists.
        if (_enabled.value == value) return
        _enabled.value = value
        if (value) {
            _state.value = if (playback.mediaActive.value) LocalGuardState.WATCHING else LocalGuardState.IDLE
        } else {
            // Disabling discards accumulated progress, so re-enabling starts a fresh interval.
            _elapsedSeconds.value = 0L
            _remainingSeconds.value = intervalSeconds
            _state.value = LocalGuardState.IDLE
        }
        persist()
        GuardLog.i("local", "quiz enabled=$value")
    }

    fun onQuizStarted() {
        _state.value = LocalGuardState.QUIZZING
        GuardLog.i("local", "quiz started")
    }

    fun onQuizPassed(questionId: String) {
        rememberQuestion(questionId)
        _elapsedSeconds.value = 0L
        _remainingSeconds.value = intervalSeconds
        _state.value = LocalGuardState.GRANTED
        persist()
        GuardLog.i("local", "quiz passed question=$questionId, timer reset")
    }

    fun onQuizCancelled() {
        // Elapsed time is left at the interval, so after a cancel the quiz is still due.
        _state.value = if (_enabled.value) LocalGuardState.QUIZ_REQUIRED else LocalGuardState.IDLE
    }

    fun forceQuizRequired() {
        if (!_enabled.value) return
        // Pinning elapsed to the interval makes both restore and the tick loop treat the quiz as
        // due.
        _elapsedSeconds.value = intervalSeconds
        _remainingSeconds.value = 0L
        _state.value = LocalGuardState.QUIZ_REQUIRED
        persist()
    }

    fun rememberQuestion(questionId: String) {
        if (_lastQuestionId.value == questionId) return
        _lastQuestionId.value = questionId
        // The save runs detached and any failure is swallowed without logging.
        scope.launch { runCatching { settings.saveLastQuestionId(questionId) } }
    }

    private suspend fun restore() {
        val snapshot = runCatching { settings.snapshot() }
            .onFailure { GuardLog.e("local", "read settings failed", it) }
            .getOrNull()
        if (snapshot != null) {
            _enabled.value = snapshot.enabled
            // Clamped to the interval; with interval 900, a stored 2000 restores as 900 and the
            // state becomes QUIZ_REQUIRED.
            _elapsedSeconds.value = snapshot.elapsedSeconds.coerceIn(0L, intervalSeconds)
            _lastQuestionId.value = snapshot.lastQuestionId
        }
        _remainingSeconds.value = (intervalSeconds - _elapsedSeconds.value).coerceAtLeast(0L)
        // QUIZZING and GRANTED are never restored; a guard that is not due comes back IDLE and
        // becomes WATCHING on the first tick with media active.
        _state.value = when {
            !_enabled.value -> LocalGuardState.IDLE
            _elapsedSeconds.value >= intervalSeconds -> LocalGuardState.QUIZ_REQUIRED
            else -> LocalGuardState.IDLE
        }
        ready = true
        GuardLog.i("local", "restored enabled=${_enabled.value} elapsed=${_elapsedSeconds.value}s state=${_state.value}")
    }

    private suspend fun tickLoop() {
        while (scope.isActive) {
            delay(tickMillis)
            // Ticks before restore finishes are dropped rather than counted.
            if (!ready) continue
            if (!_enabled.value) {
                if (_state.value != LocalGuardState.IDLE) _state.value = LocalGuardState.IDLE
                continue
            }
            // While a quiz is due or running, elapsed is frozen; only remaining is recomputed and
            // periodic saves continue.
            when (_state.value) {
                LocalGuardState.QUIZ_REQUIRED,
                LocalGuardState.QUIZZING -> {
                    _remainingSeconds.value = (intervalSeconds - _elapsedSeconds.value).coerceAtLeast(0L)
                    tickCount++
                    if (persistEveryTicks > 0 && tickCount % persistEveryTicks == 0) persist()
                }
                else -> {
                    val active = playback.mediaActive.value
                    if (active) {
                        if (_state.value == LocalGuardState.IDLE || _state.value == LocalGuardState.GRANTED) {
                            _state.value = LocalGuardState.WATCHING
                        }
                        // Each tick adds one whatever tickMillis is; with interval 900 and elapsed
                        // 899 this gives 900, which triggers QUIZ_REQUIRED and an immediate save
                        // instead of waiting for the periodic one.
                        val next = (_elapsedSeconds.value + 1).coerceAtMost(intervalSeconds)
                        _elapsedSeconds.value = next
                        if (next >= intervalSeconds) {
                            _state.value = LocalGuardState.QUIZ_REQUIRED
                            GuardLog.i("local", "quiz due after ${next}s")
                            persist()
                        }
                    } else if (_state.value == LocalGuardState.WATCHING || _state.value == LocalGuardState.GRANTED) {
                        _state.value = LocalGuardState.IDLE
                    }
                    _remainingSeconds.value = (intervalSeconds - _elapsedSeconds.value).coerceAtLeast(0L)
                    // With persistEveryTicks 10, every tenth tick across both branches saves; zero
                    // or less turns periodic saves off.
                    tickCount++
                    if (persistEveryTicks > 0 && tickCount % persistEveryTicks == 0) persist()
                }
            }
        }
    }

    private fun persist() {
        val enabled = _enabled.value
        val elapsed = _elapsedSeconds.value
        if (lastSavedEnabled == enabled && lastSavedElapsed == elapsed) return
        lastSavedElapsed = elapsed
        lastSavedEnabled = enabled
        // Values are captured before launching, so the write records the state at call time even
        // if ticks run first.
        scope.launch {
            runCatching {
                settings.saveEnabled(enabled)
                settings.saveElapsedSeconds(elapsed)
            }.onFailure { GuardLog.w("local", "persist failed: ${it.message}") }
        }
    }

    companion object {
        /**
         * 900 seconds of counted playback.
         */
        const val DEFAULT_INTERVAL_SECONDS: Long = 15L * 60L
    }
}
