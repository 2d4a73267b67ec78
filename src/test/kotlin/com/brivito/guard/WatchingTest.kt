package com.brivito.guard

import android.media.AudioManager
import com.brivito.guard.di.AppContainer
import com.brivito.guard.domain.LocalGuardState
import com.brivito.guard.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Makes the shadow AudioManager report music playing and waits until the main screen shows a
 * running countdown and a nonzero watched time. It then forces a quiz due and checks that a newly
 * built container restores 900 s as QUIZ_REQUIRED.
 */
@RunWith(RobolectricTestRunner::class)
class WatchingTest {
    @Test
    fun playbackCountsWatchingTimeAndDueTimeIsRestored() {
        app.container.guardEngine.awaitRestored()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        // Reporting music as active is enough to start the count.
        audio.setIsMusicActive(true)
        // After at least one counted second, the countdown reads 14 minutes and some seconds.
        eventually { activity.texts().any { it.startsWith("正在计时 · 距下次答题 14 分 ") } }
        assertTrue(activity.texts().any { it.startsWith("本次已累计观看 ") && it != "本次已累计观看 0 秒" })

        // The count is saved through the engine; 900 s restores on the next start as due.
        app.container.guardEngine.forceQuizRequired()
        eventually { savedSettings().elapsedSeconds == 900L }
        val restarted = AppContainer(app).guardEngine.apply { awaitRestored() }
        assertEquals(LocalGuardState.QUIZ_REQUIRED, restarted.state.value)
        assertEquals(900L, restarted.elapsedSeconds.value)
    }
}
