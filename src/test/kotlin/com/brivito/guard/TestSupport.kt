package com.brivito.guard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.brivito.guard.data.local.LocalSettingsSnapshot
import com.brivito.guard.domain.LocalGuardEngine
import com.brivito.guard.platform.GuardAccessibilityService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test helpers: the app under test, the Compose screen's texts and focus, D-pad keys, waiting. */

val app: GuardApplication get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper while real time passes for the app's background coroutines. */
fun idle(millis: Long = 100) {
    repeat((millis / 25).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        Thread.sleep(25)
    }
}

/** The quiz settings as the app's DataStore holds them now. */
fun savedSettings(): LocalSettingsSnapshot = runBlocking { app.container.settings.snapshot() }

/** Connects the service as the system does when it is turned on (onServiceConnected is protected). */
fun GuardAccessibilityService.connect() {
    GuardAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        .apply { isAccessible = true }.invoke(this)
}

/** Waits until the engine's background restore has run. */
fun LocalGuardEngine.awaitRestored() {
    val ready = LocalGuardEngine::class.java.getDeclaredField("ready").apply { isAccessible = true }
    repeat(400) { if (ready.getBoolean(this)) return; Thread.sleep(10) }
    error("engine not restored")
}

private fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest
    ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

/** This node and all below it, in layout order. */
private fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }

private fun SemanticsNode.texts(): List<String> =
    tree().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

private fun Activity.root(): SemanticsNode = window.decorView.composeRoot()!!.semanticsOwner.unmergedRootSemanticsNode

/** Every text on the screen, in layout order. */
fun Activity.texts(): List<String> = root().texts()

/** The texts inside the focused element. */
fun Activity.focusedTexts(): List<String> =
    root().tree().first { it.config.getOrNull(SemanticsProperties.Focused) == true }.texts()

/**
 * Presses a D-pad key (down and up), as the remote does. Robolectric draws no frames, so the
 * screen's pending layout is run first, as Compose's own test rule does.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Activity.press(keyCode: Int) {
    window.decorView.composeRoot()!!.measureAndLayoutForTest()
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    idle()
}

/** Number of pressable buttons on the screen. */
fun Activity.buttonCount(): Int = root().tree().count { it.config.getOrNull(SemanticsActions.OnClick) != null }

/** Waits up to 10 s for [check] to hold. */
fun eventually(check: () -> Boolean) {
    repeat(400) { if (check()) return; idle(25) }
    assertTrue(check())
}

/**
 * Starts a test's screens and closes them after it. A screen left open keeps resuming coroutines
 * on Compose's UI dispatcher; one caught pending when Robolectric clears the main looper between
 * tests leaves that dispatcher waiting for good, and the next test's screen stops updating.
 */
class Screens : ExternalResource() {
    private val open = mutableListOf<ActivityController<*>>()

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { open += it; idle() }

    override fun after() {
        open.forEach { it.close() }
        idle()
    }
}
