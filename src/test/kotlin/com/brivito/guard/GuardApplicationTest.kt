package com.brivito.guard

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Confirms that starting the app writes its start line and the loaded-question count to
 * files/logs/guard.log. It also checks that the container holds five questions and that the engine
 * restores as enabled.
 */
@RunWith(RobolectricTestRunner::class)
class GuardApplicationTest {
    @Test
    fun startInstallsLogAndBuildsContainer() {
        val engine = app.container.guardEngine
        engine.awaitRestored()
        val log = File(app.filesDir, "logs/guard.log").readText()
        assertTrue(log.contains("I/app start version=1.0.6"))
        assertTrue(log.contains("loaded 5 local questions"))
        assertEquals(5, app.container.questionBank.size)
        assertTrue(engine.enabled.value)
    }
}
