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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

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
    private var wrongCount by mutableIntStateOf(0)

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
                        selectedOptionId = wrongOptionId,
                        wrongCount = wrongCount,
                        solved = solved,
                        onOptionSelected = ::select,
                        onContinue = { finish() },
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
            wrongCount += 1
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

/*
 * Renders a full-screen TV quiz gate. With no question it shows an empty-question-bank message,
 * a back button and a button that turns the timed quiz off. Otherwise it shows the stem and one
 * button per option until the question is solved, then a success line, an optional explanation
 * and a continue button. It holds no quiz state itself: the caller passes the selection, wrong
 * count and solved flag, and receives taps through the four callbacks, so the screen changes only
 * when the caller recomposes it with new values.
 */
@Composable
fun QuizScreen(
    question: LocalQuestion?,
    selectedOptionId: String?,
    wrongCount: Int,
    solved: Boolean,
    onOptionSelected: (String) -> Unit,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    onDisable: () -> Unit
) {
    // Both requesters are remembered so that the instances attached by focusRequester below stay
    // the same across recompositions and are still attached when the effect asks for focus.
    val firstOptionFocus = remember { FocusRequester() }
    val continueFocus = remember { FocusRequester() }

    // The effect is keyed on the question id and the solved flag. It reruns when a new question
    // arrives or the question becomes solved, but not when an option is picked. runCatching
    // swallows the exception requestFocus throws when its requester is attached to no node, for
    // example when the options list is empty.
    LaunchedEffect(question?.id, solved) {
        if (question != null) {
            runCatching {
                if (solved) {
                    continueFocus.requestFocus()
                } else {
                    firstOptionFocus.requestFocus()
                }
            }
        }
    }

    // A null question means there is nothing to ask. The early return skips the quiz layout, and
    // after it the compiler treats question as non-null.
    if (question == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0B0B0B))
                .padding(64.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "本地题库为空",
                color = Color(0xFFFF7A7A),
                fontSize = 40.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "请安装包含题库的版本，或先关闭定时答题",
                color = Color(0xFFB0B0B0),
                fontSize = 22.sp
            )
            Spacer(modifier = Modifier.height(32.dp))
            Button(onClick = onBack) {
                Text("返回")
            }
            Spacer(modifier = Modifier.height(12.dp))
            Button(onClick = onDisable, content = disableTimedQuizButtonContent)
        }
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0B0B))
            .padding(horizontal = 72.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "答题时间到",
            color = Color(0xFFFFC107),
            fontSize = 22.sp
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "答对后继续观看",
            color = Color(0xFF909090),
            fontSize = 16.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = question.stem,
            color = Color.White,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(20.dp))

        // Options are drawn only while unsolved. Once solved they leave the tree, so the continue
        // button becomes the focus target the effect looks for.
        if (!solved) {
            question.options.forEachIndexed { index, option ->
                val isSelected = option.id == selectedOptionId
                Button(
                    modifier = if (index == 0) {
                        Modifier.focusRequester(firstOptionFocus)
                    } else {
                        Modifier
                    },
                    onClick = { onOptionSelected(option.id) }
                ) {
                    Text(
                        text = "${option.id.uppercase()}. ${option.text}",
                        color = if (isSelected) Color(0xFFFF7A7A) else Color.Unspecified,
                        fontSize = 24.sp
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
            }

            // Feedback appears as soon as any option id is set, whatever its value. With
            // wrongCount 1 it says to try again. At 2 or more it asks the viewer to reread the
            // question before continuing.
            if (selectedOptionId != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = if (wrongCount >= 2) "再读一遍题目，答对才能继续" else "答错了，再试一次",
                    color = Color(0xFFFF7A7A),
                    fontSize = 20.sp
                )
            }
        } else {
            Text(
                text = "回答正确！",
                color = Color(0xFF7CFF9B),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold
            )
            // A blank or whitespace-only explanation skips both the text and its spacer, so no gap
            // is left.
            if (question.explain.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = question.explain,
                    color = Color(0xFFD0D0D0),
                    fontSize = 20.sp
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            // continueFocus is attached only in this solved branch, which matches the effect
            // requesting it only when solved is true.
            Button(
                modifier = Modifier.focusRequester(continueFocus),
                onClick = onContinue,
                content = continueWatchingButtonContent
            )
        }
    }
}
