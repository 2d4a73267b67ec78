package com.brivito.guard.ui

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.activity.ComponentActivity
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.darkColorScheme
import com.brivito.guard.GuardApplication
import com.brivito.guard.data.local.LocalQuestion
import com.brivito.guard.data.local.QuestionBank
import com.brivito.guard.domain.LocalGuardEngine

/**
 * 锁屏问答框：
 *
 * - 每次打开从 [QuestionBank] 随机抽一道（排除上次出现的题）；答错不切题。
 * - 答对时交给 [LocalGuardEngine.onQuizPassed]；未答对就关闭时通知 [LocalGuardEngine.onQuizCancelled]。
 * - 返回键被吞掉。
 */
class QuizActivity : ComponentActivity() {

    private lateinit var engine: LocalGuardEngine
    private lateinit var bank: QuestionBank

    private var question by mutableStateOf<LocalQuestion?>(null)
    private var wrongOptionId by mutableStateOf<String?>(null)
    private var solved by mutableStateOf(false)
    private var attempts by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val container = (application as GuardApplication).container
        engine = container.guardEngine
        bank = container.questionBank
        // Set here too, so other components see the quiz as showing from creation, before
        // onResume.
        isShowing = true
        engine.onQuizStarted()

        // 每次打开抽新题：排除刚展示过的那道，避免瞬间重复。
        val first = bank.randomQuestion(engine.lastQuestionId.value)
        // The drawn id is stored so the next opening excludes it; nothing is stored when the bank
        // returns none.
        first?.let { engine.rememberQuestion(it.id) }
        question = first

        // 拦本 Activity 自身的返回键 / 手势返回（不放走）。
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // 故意no-op：问答框不可逃。
            }
        })

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    QuizScreen(
                        question = question,
                        wrongOptionId = wrongOptionId,
                        attempts = attempts,
                        solved = solved,
                        onSelectOption = ::select,
                        onBack = { finish() },
                        onDisable = {
                            engine.setEnabled(false)
                            finish()
                        },
                    )
                }
            }
        }
    }

    private fun select(optionId: String) {
        // With no question drawn, selections do nothing.
        val q = question ?: return
        // Once solved, further taps are ignored, so onQuizPassed fires only once per opening.
        if (solved) return
        if (optionId == q.answer) {
            solved = true
            wrongOptionId = null
            engine.onQuizPassed(q.id)
        } else {
            // Counts wrong picks only; the question stays the same.
            attempts += 1
            wrongOptionId = optionId
            // 答错不切题。
        }
    }

    // ---- 生命周期：维护 isShowing static flag。----

    override fun onResume() {
        super.onResume()
        isShowing = true
    }

    override fun onPause() {
        isShowing = false
        super.onPause()
    }

    override fun onDestroy() {
        isShowing = false
        // Any close without a correct answer counts as a cancel, whether it comes from onBack,
        // onDisable or the system destroying the activity.
        if (!solved) engine.onQuizCancelled()
        super.onDestroy()
    }

    companion object {
        // 静态 flag：供其他组件判断问答框是否在前台。
        @Volatile
        private var isShowing: Boolean = false

        fun isShowing(): Boolean = isShowing
    }
}
