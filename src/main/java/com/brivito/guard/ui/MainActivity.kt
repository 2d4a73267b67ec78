/*
 * Shows the TV home screen. The activity gets a LocalViewModel through the application's
 * container, starts GuardService and wraps LocalGuardScreen in a dark theme. The screen collects
 * the model's flows as Compose state and polls the accessibility setting. It shows a quiz toggle,
 * a status panel and, while accessibility is off, a shortcut to its settings. StatusPanel and
 * formatDuration turn the state and counters into text.
 */
package com.brivito.guard.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.darkColorScheme
import com.brivito.guard.GuardApplication
import com.brivito.guard.platform.GuardService
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.brivito.guard.domain.LocalGuardState
import com.brivito.guard.platform.Permissions
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as GuardApplication).container
        // ViewModelProvider keeps one model across configuration changes, so the factory runs only
        // when none exists yet.
        val model = ViewModelProvider(this, LocalViewModel.Factory(container)).get(LocalViewModel::class.java)
        // Runs on every creation of the activity, so the service is requested again each time the
        // screen is rebuilt.
        GuardService.start(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    LocalGuardScreen(model)
                }
            }
        }
    }
}

@Composable
fun LocalGuardScreen(model: LocalViewModel) {
    val context = LocalContext.current
    val enabled by model.enabled.collectAsState()
    val guardState by model.state.collectAsState()
    val remaining by model.remainingSeconds.collectAsState()
    val elapsed by model.elapsedSeconds.collectAsState()
    // Seeded with a direct check so the first frame already shows the right label; the polling
    // effect below keeps it current.
    var accessibilityOn by remember { mutableStateOf(Permissions.accessibilityEnabled(context)) }
    val requester = remember { FocusRequester() }
    // 监听无障碍开关状态。用户从系统设置返回后自动刷新提示，不需要重启 App。
    LaunchedEffect(Unit) {
        // Loops while the screen stays in the composition; leaving it cancels the effect at the
        // delay, which ends the polling.
        while (true) {
            accessibilityOn = Permissions.accessibilityEnabled(context)
            delay(2000)
        }
    }
    // 进入页面时把焦点放到按钮上。
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B0B0B))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 72.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("电视时间管家", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("每观看 15 分钟，答对 1 道题后继续", color = Color(0xFFB0B0B0), fontSize = 18.sp)
        Spacer(Modifier.height(22.dp))
        // This is the button focused on entry; if that request fails, runCatching swallows the
        // error and focus stays where the system put it.
        Button(onClick = model::toggleQuiz, modifier = Modifier.focusRequester(requester)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("定时答题", fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(
                    if (enabled) "已开启" else "已关闭",
                    color = if (enabled) Color(0xFF7CFF9B) else Color(0xFFFFC107),
                    fontSize = 22.sp
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The hint follows the flag: when on it says the confirm key toggles, when off it says the
        // key turns the quiz back on.
        Text(if (enabled) "按确认键切换开关" else "按确认键重新开启", color = Color(0xFF707070), fontSize = 14.sp)
        Spacer(Modifier.height(20.dp))
        // Gets the already collected values, so the panel redraws whenever any of the four
        // changes.
        StatusPanel(enabled, guardState, remaining, elapsed)
        Spacer(Modifier.height(18.dp))
        Text(
            "无障碍服务：${if (accessibilityOn) "已开启" else "未开启"}",
            color = if (accessibilityOn) Color(0xFF7CFF9B) else Color(0xFFFF7A7A),
            fontSize = 18.sp
        )
        // Appears only while the last poll found the service off, which the hint says stops the
        // quiz from popping up on time.
        if (!accessibilityOn) {
            Spacer(Modifier.height(6.dp))
            Text("需要开启无障碍服务，才能在到点时自动弹出答题", color = Color(0xFFB0B0B0), fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))
            // After the user returns from settings, the two-second poll updates the label without
            // a restart.
            Button(
                onClick = { context.startActivity(Permissions.accessibilitySettingsIntent()) },
                content = openAccessibilitySettingsButtonContent
            )
        }
        Spacer(Modifier.height(20.dp))
        // The count is the bank size read once when the model was built.
        Text("题库：${model.questionCount} 道 · 本地离线 · v1.0.6", color = Color(0xFF606060), fontSize = 13.sp)
    }
}

@Composable
private fun StatusPanel(
    enabled: Boolean,
    state: LocalGuardState,
    remainingSeconds: Long,
    elapsedSeconds: Long
) {
    // Order matters: the disabled check wins over any state, both quiz states share one message,
    // and any state not named here falls to the waiting text.
    val message = when {
        !enabled -> "已关闭，不会弹出答题"
        state == LocalGuardState.QUIZ_REQUIRED || state == LocalGuardState.QUIZZING -> "答题时间到，答对后继续"
        state == LocalGuardState.WATCHING -> "正在计时 · 距下次答题 ${formatDuration(remainingSeconds)}"
        state == LocalGuardState.GRANTED -> "回答正确 · 距下次答题 ${formatDuration(remainingSeconds)}"
        else -> "等待视频播放 · 距下次答题 ${formatDuration(remainingSeconds)}"
    }
    // Only WATCHING gets green; GRANTED shares blue with the waiting states.
    val messageColor = when {
        !enabled -> Color(0xFFFFC107)
        state == LocalGuardState.WATCHING -> Color(0xFF7CFF9B)
        state == LocalGuardState.QUIZ_REQUIRED || state == LocalGuardState.QUIZZING -> Color(0xFFFF7A7A)
        else -> Color(0xFF7CC7FF)
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(message, color = messageColor, fontSize = 20.sp)
        Spacer(Modifier.height(4.dp))
        Text("本次已累计观看 ${formatDuration(elapsedSeconds)}", color = Color(0xFF808080), fontSize = 14.sp)
    }
}

private fun formatDuration(seconds: Long): String {
    // Negative counts are clamped so they show as 0 秒 instead of a minus sign.
    val safe = seconds.coerceAtLeast(0L)
    val minutes = safe / 60
    val rest = safe % 60
    // For example 45 gives "45 秒", 120 gives "2 分钟", and 135 gives 2 minutes with 15 left, "2 分 15
    // 秒".
    return when {
        minutes <= 0L -> "$rest 秒"
        rest == 0L -> "$minutes 分钟"
        else -> "$minutes 分 $rest 秒"
    }
}
