package com.brivito.guard

import android.content.Intent
import com.brivito.guard.platform.BootReceiver
import com.brivito.guard.platform.GuardService
import com.brivito.guard.ui.BootstrapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Checks that the boot receiver starts GuardService for boot-completed, package-replaced and both
 * quick-boot power-on actions. It must ignore other actions and a null intent. BootstrapActivity
 * must start the same service and finish at once.
 */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    /**
     * Pops the next recorded service start, so each check sees only the starts made since the
     * previous call.
     */
    private fun startedService(): String? = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun bootCompletedStartsGuardService() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The broadcast is delivered through the main looper, so the looper has to run before the
        // start is recorded.
        idle()
        assertEquals(GuardService::class.java.name, startedService())
    }

    @Test
    fun receiverStartsOnlyForBootActions() {
        val receiver = BootReceiver()
        for (action in listOf(
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )) {
            receiver.onReceive(app, Intent(action))
            // The action string is the assertion message, so a failure names the action that
            // started nothing.
            assertEquals(action, GuardService::class.java.name, startedService())
        }
        receiver.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        receiver.onReceive(app, null)
        assertNull(startedService())
    }

    @Test
    fun bootstrapStartsServiceAndFinishes() {
        val activity = Robolectric.buildActivity(BootstrapActivity::class.java).create().get()
        assertTrue(activity.isFinishing)
        assertEquals(GuardService::class.java.name, startedService())
    }
}
