package com.brivito.guard

import android.app.Activity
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
import com.brivito.guard.domain.LocalGuardEngine
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Test helpers: the app under test, the Compose screen's texts and focus, D-pad keys, waiting. */

val app: GuardApplication get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper while real time passes for the app's background coroutines. */
fun idle(millis: Long = 100) {
    repeat((millis / 25).toInt().coerceAtLeast(1)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        Thread.sleep(25)
    }
}

/** Waits until the engine's background restore has run. */
fun LocalGuardEngine.awaitRestored() {
    val ready = LocalGuardEngine::class.java.getDeclaredField("ready").apply { isAccessible = true }
    repeat(400) { if (ready.getBoolean(this)) return; Thread.sleep(10) }
    error("engine not restored")
}

private fun View.composeRoot(): ViewRootForTest? = this as? ViewRootForTest
    ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).composeRoot() } }

private fun Activity.nodes(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
    walk(window.decorView.composeRoot()!!.semanticsOwner.unmergedRootSemanticsNode)
    return out
}

/** Every text on the screen, in layout order. */
fun Activity.texts(): List<String> =
    nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** The texts inside the focused element. */
fun Activity.focusedTexts(): List<String> {
    val focused = nodes().first { it.config.getOrNull(SemanticsProperties.Focused) == true }
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.children.forEach(::walk)
    }
    walk(focused)
    return out
}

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
fun Activity.buttonCount(): Int = nodes().count { it.config.getOrNull(SemanticsActions.OnClick) != null }

/** Waits up to 5 s for [check] to hold. */
fun eventually(check: () -> Boolean) {
    repeat(200) { if (check()) return; idle(25) }
    assertTrue(check())
}
