/*
 * Runs the accessibility service through its lifecycle under Robolectric. Before a connection, a
 * quiz launch reports failure. Once connected, a window-state change sets the tracked foreground
 * package and a click from another app leaves it unchanged. Launching the quiz then starts
 * QuizActivity in a new task, and destroying the service clears the connected flag.
 */
package com.brivito.guard

import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.brivito.guard.platform.ForegroundTracker
import com.brivito.guard.platform.GuardAccessibilityService
import com.brivito.guard.ui.QuizActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessibilityServiceTest {
    /**
     * Builds an event of the given type that carries the package name the service reads.
     */
    private fun event(type: Int, pkg: String) = AccessibilityEvent(type).apply { packageName = pkg }

    @Test
    fun connectedServiceTracksForegroundAndLaunchesQuiz() {
        // No service has been connected yet, so the launch must return false.
        assertFalse(GuardAccessibilityService.launchQuizActivity())
        val controller = Robolectric.buildService(GuardAccessibilityService::class.java).create()
        val service = controller.get()
        service.connect()
        assertTrue(GuardAccessibilityService.isConnected())

        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.video"))
        // A click event must not replace the package that the window change set.
        service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.example.other"))
        assertEquals("com.example.video", ForegroundTracker.packageName.value)

        assertTrue(GuardAccessibilityService.launchQuizActivity())
        val launch = shadowOf(service).nextStartedActivity
        assertEquals(QuizActivity::class.java.name, launch.component!!.className)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        controller.destroy()
        assertFalse(GuardAccessibilityService.isConnected())
    }
}
