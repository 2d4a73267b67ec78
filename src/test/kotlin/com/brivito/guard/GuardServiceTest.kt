package com.brivito.guard

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.brivito.guard.platform.GuardAccessibilityService
import com.brivito.guard.platform.GuardLog
import com.brivito.guard.platform.GuardService
import com.brivito.guard.ui.QuizActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Runs the foreground GuardService against the app's shared engine. It checks the notification
 * text for the idle, due and disabled states, and the toast and quiz launch when a quiz falls due.
 * It also checks that the watchdog relaunches QuizActivity only while none is showing, and that a
 * connected accessibility service launches the quiz with no direct-start fallback.
 */
@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    private val engine get() = app.container.guardEngine

    /**
     * Text of the single posted notification. It is null when none is posted or when more than one
     * is.
     */
    private fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .allNotifications.singleOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Log lines since the newest service was created. */
    private fun serviceLog() = GuardLog.recent.value.takeLastWhile { !it.endsWith("local guard service created") }

    /**
     * Drains recorded activity starts until one targets QuizActivity, dropping the other starts on
     * the way. It is null once none are left.
     */
    private fun nextQuizStart(): Intent? =
        generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.component?.className == QuizActivity::class.java.name }

    private fun awaitQuizStart(): Intent {
        var start: Intent? = null
        // Polls until a quiz start appears and keeps the intent that ended the wait.
        eventually { nextQuizStart().also { start = it } != null }
        return start!!
    }

    /** The tests save a due or disabled quiz; the next test's app starts enabled and idle. */
    @After
    fun passQuiz() {
        engine.setEnabled(true)
        engine.onQuizPassed("math-001")
        // Both calls save in the background, so the teardown waits until the stored settings show
        // the result.
        eventually { savedSettings().let { it.enabled && it.elapsedSeconds == 0L } }
    }

    @Test
    fun notificationFollowsStateAndDueQuizIsLaunched() {
        engine.awaitRestored()
        val controller = Robolectric.buildService(GuardService::class.java).create()
        // The service must have gone foreground with notification id 1001.
        assertEquals(1001, shadowOf(controller.get()).lastForegroundNotificationId)
        eventually { notificationText() == "已开启 · 等待视频播放" }

        engine.forceQuizRequired()
        eventually { notificationText() == "答题时间到" }
        eventually { ShadowToast.getTextOfLatestToast() == "答题时间到，答对后继续观看" }
        val launch = awaitQuizStart()
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        engine.setEnabled(false)
        eventually { notificationText() == "已关闭，不会弹出答题" }
        controller.destroy()
    }

    @Test
    fun watchdogRelaunchesOnlyMissingQuiz() {
        engine.awaitRestored()
        val controller = Robolectric.buildService(GuardService::class.java).create()
        engine.forceQuizRequired()
        awaitQuizStart()
        // No QuizActivity was created after the first start, so this second start is the
        // watchdog's relaunch.
        awaitQuizStart()
        assertTrue(serviceLog().any { it.endsWith("quiz activity missing, relaunch") })

        // A showing quiz is left alone.
        val quiz = Robolectric.buildActivity(QuizActivity::class.java).setup()
        // Empties the recorded starts so that only launches after this point count.
        while (nextQuizStart() != null) Unit
        // Lets 4.5 s of looper and real time pass. With a quiz showing, no new launch may appear.
        idle(4500)
        assertNull(nextQuizStart())
        quiz.pause().stop().destroy()
        controller.destroy()
    }

    @Test
    fun connectedAccessibilityServiceLaunchesQuiz() {
        engine.awaitRestored()
        val accessibility = Robolectric.buildService(GuardAccessibilityService::class.java).create()
        accessibility.get().connect()
        val controller = Robolectric.buildService(GuardService::class.java).create()
        engine.forceQuizRequired()
        // The service logs its line after the accessibility service's, on a background thread.
        eventually { serviceLog().any { it.endsWith("quiz launched via accessibility") } }
        assertTrue(serviceLog().any { it.endsWith("quiz activity launched") })
        // With accessibility connected, the service must not fall back to a plain startActivity.
        assertFalse(serviceLog().any { it.endsWith("fallback startActivity") })
        controller.destroy()
        accessibility.destroy()
    }
}
