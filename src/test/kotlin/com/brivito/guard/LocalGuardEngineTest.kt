/*
 * Tests the engine's timer rules. Seconds count only while media plays and stop at 900 once a quiz
 * is due. A pass resets the count and stores the question id, while a cancel keeps the quiz due.
 * Disabling zeroes the count and blocks forcing a quiz, and restored counts above 900 are clamped
 * and reported as due.
 */
package com.brivito.guard

import com.brivito.guard.data.foreground.PlaybackSource
import com.brivito.guard.data.local.LocalSettingsSnapshot
import com.brivito.guard.data.local.LocalSettingsStore
import com.brivito.guard.domain.LocalGuardEngine
import com.brivito.guard.domain.LocalGuardState
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine on its own scope with virtual time, over settings held in memory. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LocalGuardEngineTest {
    /**
     * quizEnabled emits only the value held when it is read, so later saves never flow back into
     * the engine.
     */
    private class MemorySettings(
        var enabled: Boolean = true,
        var elapsed: Long = 0L,
        var lastQuestionId: String? = null,
    ) : LocalSettingsStore {
        override val quizEnabled get() = flowOf(enabled)
        override suspend fun snapshot() = LocalSettingsSnapshot(enabled, elapsed, lastQuestionId)
        override suspend fun saveEnabled(enabled: Boolean) { this.enabled = enabled }
        override suspend fun saveElapsedSeconds(seconds: Long) { elapsed = seconds }
        override suspend fun saveLastQuestionId(id: String?) { lastQuestionId = id }
    }

    /**
     * Shared playback flag; a test sets it to start or stop media.
     */
    private val playing = MutableStateFlow(false)
    private val playback = object : PlaybackSource { override val mediaActive = playing }

    /**
     * backgroundScope is cancelled when runTest ends. runCurrent lets the work queued at
     * construction, such as the restore, finish before the test reads state.
     */
    private fun TestScope.engine(settings: MemorySettings) =
        LocalGuardEngine(settings, playback, backgroundScope).also { runCurrent() }

    /**
     * Advances virtual time, then runs the tasks due at that instant so the boundary tick has
     * fired.
     */
    private fun TestScope.seconds(count: Long) {
        advanceTimeBy(count * 1_000L)
        runCurrent()
    }

    @Test
    fun countsOnlyWhilePlayingAndFreezesOnceDue() = runTest {
        val settings = MemorySettings()
        val engine = engine(settings)
        seconds(5)
        assertEquals(0L, engine.elapsedSeconds.value)
        assertEquals(LocalGuardState.IDLE, engine.state.value)

        playing.value = true
        // 5 idle seconds then 899 playing ones: elapsed is 899, so remaining is 900 − 899 = 1.
        seconds(899)
        assertEquals(LocalGuardState.WATCHING, engine.state.value)
        assertEquals(1L, engine.remainingSeconds.value)
        // Saved every 10 ticks, idle ones included: tick 900 saved 895 s.
        assertEquals(895L, settings.elapsed)
        seconds(1)
        assertEquals(LocalGuardState.QUIZ_REQUIRED, engine.state.value)
        assertEquals(900L, settings.elapsed)
        // Ticks after the quiz falls due add nothing.
        seconds(30)
        assertEquals(900L, engine.elapsedSeconds.value)
        assertEquals(LocalGuardState.QUIZ_REQUIRED, engine.state.value)
    }

    @Test
    fun passResetsTimerAndCancelKeepsQuizDue() = runTest {
        val settings = MemorySettings(elapsed = 900L)
        val engine = engine(settings)
        engine.onQuizStarted()
        engine.onQuizCancelled()
        assertEquals(LocalGuardState.QUIZ_REQUIRED, engine.state.value)

        engine.onQuizStarted()
        engine.onQuizPassed("q1")
        // Lets the engine's saves of the count and question id run.
        runCurrent()
        assertEquals(LocalGuardState.GRANTED, engine.state.value)
        assertEquals(listOf(0L, 900L), listOf(engine.elapsedSeconds.value, engine.remainingSeconds.value))
        assertEquals(listOf<Any?>(0L, "q1"), listOf(settings.elapsed, settings.lastQuestionId))

        playing.value = true
        seconds(1)
        assertEquals(LocalGuardState.WATCHING, engine.state.value)
    }

    @Test
    fun disableResetsTimerAndRepeatedValueKeepsIt() = runTest {
        val settings = MemorySettings()
        val engine = engine(settings)
        playing.value = true
        seconds(100)
        // Setting the same value again must not reset the 100 s already counted.
        engine.setEnabled(true)
        assertEquals(100L, engine.elapsedSeconds.value)

        engine.setEnabled(false)
        seconds(10)
        // While disabled, elapsed is 0 and remaining is the full 900, even though media plays.
        assertEquals(listOf(0L, 900L), listOf(engine.elapsedSeconds.value, engine.remainingSeconds.value))
        assertEquals(LocalGuardState.IDLE, engine.state.value)
        assertEquals(false, settings.enabled)
        engine.forceQuizRequired()
        assertEquals(LocalGuardState.IDLE, engine.state.value)

        engine.setEnabled(true)
        // Re-enabling while media still plays goes straight to WATCHING.
        assertEquals(LocalGuardState.WATCHING, engine.state.value)
    }

    @Test
    fun restoreClampsElapsedAndMapsState() = runTest {
        // A saved 1200 is clamped to 900, so 0 remains and the quiz is due.
        val over = engine(MemorySettings(elapsed = 1200L, lastQuestionId = "q2"))
        assertEquals(LocalGuardState.QUIZ_REQUIRED, over.state.value)
        assertEquals(listOf<Any?>(900L, 0L, "q2"), listOf(over.elapsedSeconds.value, over.remainingSeconds.value, over.lastQuestionId.value))

        // 300 s saved: not due, so the state is IDLE with 900 − 300 = 600 remaining.
        val partial = engine(MemorySettings(elapsed = 300L))
        assertEquals(LocalGuardState.IDLE, partial.state.value)
        assertEquals(600L, partial.remainingSeconds.value)

        // Disabled takes precedence over an overdue count.
        val off = engine(MemorySettings(enabled = false, elapsed = 1200L))
        assertEquals(LocalGuardState.IDLE, off.state.value)
    }
}
