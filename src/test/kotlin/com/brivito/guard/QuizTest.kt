package com.brivito.guard

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.view.KeyEvent
import com.brivito.guard.di.AppContainer
import com.brivito.guard.domain.LocalGuardState
import com.brivito.guard.ui.QuizActivity
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Drives QuizActivity with the D-pad against the app's engine and question bank. Opening shows the
 * engine's lastQuestionId and sets QUIZZING, and Back does not close the screen. A wrong pick
 * keeps the question and changes the hint, while the right pick shows the explanation, zeroes the
 * count and closes on the next press. Closing unsolved keeps the quiz due, and an unreadable
 * question file gives an empty screen offering Back or turning the quiz off.
 */
@RunWith(RobolectricTestRunner::class)
class QuizTest {
    @get:Rule val screens = Screens()

    private fun openQuiz() = screens.start(QuizActivity::class.java)

    @Test
    fun wrongPicksKeepQuestionAndRightPickPasses() {
        val engine = app.container.guardEngine
        engine.awaitRestored()
        val quiz = openQuiz().get()
        // The shown question is looked up by the id the engine recorded when the quiz opened.
        val question = app.container.questionBank.questions.first { it.id == engine.lastQuestionId.value }
        val texts = quiz.texts()
        assertEquals(listOf("答题时间到", "答对后继续观看", question.stem), texts.take(3))
        // Options follow title, subtitle and stem as "A. text", "B. text" and so on, in bank
        // order.
        assertEquals(question.options.map { "${it.id.uppercase()}. ${it.text}" }, texts.drop(3).take(4))
        assertEquals(listOf(texts[3]), quiz.focusedTexts())
        assertEquals(LocalGuardState.QUIZZING, engine.state.value)

        quiz.press(KeyEvent.KEYCODE_BACK)
        assertFalse(quiz.isFinishing)

        val answer = question.options.indexOfFirst { it.id == question.answer }
        // Index of a wrong option: option 0, or option 1 when option 0 is the answer. Focus starts
        // on option 0, so this many DOWN presses reach it.
        val wrong = if (answer == 0) 1 else 0
        repeat(wrong) { quiz.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        quiz.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(quiz.texts().containsAll(listOf(question.stem, "答错了，再试一次")))
        quiz.press(KeyEvent.KEYCODE_DPAD_CENTER)
        // A second wrong pick changes the hint but keeps the same question.
        assertTrue(quiz.texts().containsAll(listOf(question.stem, "再读一遍题目，答对才能继续")))

        // Returns focus to option 0, then moves down to the answer.
        repeat(wrong) { quiz.press(KeyEvent.KEYCODE_DPAD_UP) }
        repeat(answer) { quiz.press(KeyEvent.KEYCODE_DPAD_DOWN) }
        quiz.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(quiz.texts().containsAll(listOf("回答正确！", question.explain)))
        // GRANTED turns IDLE on the engine's next tick, as nothing plays.
        assertTrue(engine.state.value in setOf(LocalGuardState.GRANTED, LocalGuardState.IDLE))
        assertEquals(0L, engine.elapsedSeconds.value)
        quiz.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(quiz.isFinishing)
    }

    @Test
    fun closingUnsolvedLeavesQuizDueAndNextQuizAsksAnother() {
        val engine = app.container.guardEngine
        engine.awaitRestored()
        val first = openQuiz()
        val shown = engine.lastQuestionId.value
        first.pause().stop().destroy()
        assertEquals(LocalGuardState.QUIZ_REQUIRED, engine.state.value)

        openQuiz()
        // The next quiz avoids the last shown id, which the five-question bank allows.
        assertNotEquals(shown, engine.lastQuestionId.value)
    }

    @Test
    fun emptyBankOffersBackAndTurningQuizOff() {
        // The app's container, rebuilt on a context whose questions.json cannot be read.
        val noAssets = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = throw FileNotFoundException("questions.json")
        }
        val container = AppContainer(noAssets)
        // Replaces the app's private container by reflection so that QuizActivity reads the empty
        // bank.
        GuardApplication::class.java.getDeclaredField("container").apply { isAccessible = true }.set(app, container)
        container.guardEngine.awaitRestored()

        val quiz = openQuiz().get()
        assertEquals(listOf("本地题库为空", "请安装包含题库的版本，或先关闭定时答题", "返回"), quiz.texts().take(3))
        assertEquals(2, quiz.buttonCount())
        // Nothing has focus at first: the first key puts it on a button, UP then on the back button.
        quiz.press(KeyEvent.KEYCODE_DPAD_DOWN)
        quiz.press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(listOf("返回"), quiz.focusedTexts())
        // From Back, DOWN reaches the turn-off button, which disables the quiz and closes the
        // screen.
        quiz.press(KeyEvent.KEYCODE_DPAD_DOWN)
        quiz.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(quiz.isFinishing)
        assertFalse(container.guardEngine.enabled.value)
        eventually { !savedSettings().enabled }
        // Other tests in this class start from the quiz turned on.
        runBlocking { container.settings.saveEnabled(true) }
    }
}
