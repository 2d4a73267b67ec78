package com.brivito.guard

import android.app.Activity
import android.provider.Settings
import android.view.KeyEvent
import com.brivito.guard.di.AppContainer
import com.brivito.guard.platform.GuardService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Opens the TV main screen through the manifest's leanback launch intent. It checks the title, the
 * focused toggle, the status lines and that GuardService starts. The toggle must save and survive
 * a fresh container, the accessibility line and its settings button must follow the secure
 * setting, and the status must show a due quiz until one is passed.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val screens = Screens()

    /** Starts the activity that the TV launcher's intent resolves to in the manifest. */
    private fun launch(): Activity {
        app.container.guardEngine.awaitRestored()
        // Resolving through the package manager makes the test fail if the leanback launcher entry
        // is missing or points at another activity.
        val intent = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return screens.start(type, intent).get()
    }

    @Test
    fun launcherStartsMainScreen() {
        val activity = launch()
        val texts = activity.texts()
        println(texts.joinToString("\n"))
        assertEquals("电视时间管家", texts.first())
        assertEquals(listOf("定时答题", "已开启"), activity.focusedTexts())
        assertTrue(texts.contains("等待视频播放 · 距下次答题 15 分钟"))
        assertTrue(texts.contains("题库：5 道 · 本地离线 · v1.0.6"))
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun toggleIsSavedAndRestored() {
        val activity = launch()
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.texts().containsAll(listOf("已关闭", "已关闭，不会弹出答题")))
        eventually { !savedSettings().enabled }
        // A new container reads the same saved settings, showing that the off state persists.
        val restarted = AppContainer(app).guardEngine.apply { awaitRestored() }
        assertFalse(restarted.enabled.value)

        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.texts().containsAll(listOf("已开启", "等待视频播放 · 距下次答题 15 分钟")))
        eventually { savedSettings().enabled }
    }

    @Test
    fun accessibilityStatusFollowsSystemSetting() {
        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        // Stored in the short "pkg/.Class" form, which Permissions expands before comparing.
        Settings.Secure.putString(app.contentResolver, key, "com.brivito.guard/.platform.GuardAccessibilityService")
        val activity = launch()
        assertTrue(activity.texts().contains("无障碍服务：已开启"))
        // With the service on, the toggle is the only button left.
        assertEquals(1, activity.buttonCount())

        // The same class under another package must count as not enabled.
        Settings.Secure.putString(app.contentResolver, key, "com.other.app/.platform.GuardAccessibilityService")
        // The screen has to pick up the change without being relaunched.
        eventually { activity.texts().contains("无障碍服务：未开启") }
        assertEquals(2, activity.buttonCount())
        // DOWN moves focus from the toggle to the accessibility settings button.
        activity.press(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun statusShowsQuizDueUntilPassed() {
        val activity = launch()
        val engine = app.container.guardEngine
        engine.forceQuizRequired()
        idle()
        // A forced due quiz reports 900 s, shown as 15 minutes watched.
        assertTrue(activity.texts().containsAll(listOf("答题时间到，答对后继续", "本次已累计观看 15 分钟")))
        engine.onQuizPassed("math-001")
        idle()
        val texts = activity.texts()
        // Passing resets the watched time to zero.
        assertTrue(texts.contains("本次已累计观看 0 秒"))
        // GRANTED shows 回答正确 until the next tick turns it IDLE, as nothing plays.
        assertTrue(texts.any { it.endsWith(" · 距下次答题 15 分钟") })
    }
}
