/*
 * Runs as a foreground service that mirrors the guard engine's enabled flag and state in an
 * ongoing notification and brings up the quiz screen when the state calls for one. onCreate posts
 * a placeholder notification first, then starts two coroutines on one scope. The first collects
 * the combined flows, relabels the notification and toasts once per quiz round. The second polls
 * every two seconds and relaunches the quiz when the state needs it but QuizActivity is not
 * showing. Both paths go through launchQuiz, whose timestamp makes the watchdog hold off for three
 * seconds after any launch.
 */
package com.brivito.guard.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import com.brivito.guard.GuardApplication
import com.brivito.guard.domain.LocalGuardEngine
import com.brivito.guard.domain.LocalGuardState
import com.brivito.guard.ui.MainActivity
import com.brivito.guard.ui.QuizActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine

/**
 * 前台服务：把引擎状态映射到常驻通知，并在"需要答题"时拉起答题界面。
 *
 * 冗余路径：
 * - 首选：[GuardAccessibilityService.launchQuizActivity]。
 * - 兜底：直接 [startActivity]，见 [launchQuiz]。
 * - 看门狗：[watchdogJob] 每 2 秒体检，"该答题却没界面"就重新拉起，防绕过。
 */
class GuardService : Service() {

    /**
     * SupervisorJob keeps a failure in one job from cancelling the other, and Dispatchers.Default
     * runs both off the main thread, which is why toast posts to mainHandler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var engine: LocalGuardEngine? = null
    private var stateJob: Job? = null
    private var watchdogJob: Job? = null
    /**
     * Set on the first QUIZ_REQUIRED emission and cleared only by a state other than QUIZ_REQUIRED
     * or QUIZZING, so the toast shows once per round even if the state flips between those two.
     */
    private var quizNotified = false
    private var lastQuizLaunchAt = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onCreate() {
        super.onCreate()
        GuardLog.i("service", "local guard service created")
        createChannel()
        // Posted before the engine lookup because startForegroundService requires startForeground
        // to be called soon after the service starts.
        startForeground(NOTIFICATION_ID, buildNotification("启动中"))

        engine = (application as GuardApplication).container.guardEngine

        stateJob = scope.launch {
            // combine emits only after both flows have a value, and again whenever either changes.
            combine(engine!!.enabled, engine!!.state) { enabled, state -> enabled to state }
                .collect { (enabled, state) ->
                    updateNotification(label(enabled, state))
                    when (state) {
                        LocalGuardState.QUIZ_REQUIRED -> {
                            if (!quizNotified) {
                                quizNotified = true
                                toast("答题时间到，答对后继续观看")
                            }
                            // Runs on every QUIZ_REQUIRED emission, including one caused only by
                            // the enabled flag changing.
                            launchQuiz()
                        }
                        LocalGuardState.QUIZZING -> Unit // 答题中保持静默
                        else -> quizNotified = false
                    }
                }
        }

        watchdogJob = scope.launch {
            while (isActive) {
                delay(WATCHDOG_INTERVAL_MS)
                watchdogTick()
            }
        }
    }

    /**
     * 看门狗一次体检：状态要求答题但答题界面没显示 → 重新拉起。
     */
    private fun watchdogTick() {
        // Returns early while the engine has not been assigned.
        val state = engine?.state?.value ?: return
        val mustBeQuizzing =
            state == LocalGuardState.QUIZ_REQUIRED || state == LocalGuardState.QUIZZING
        if (!mustBeQuizzing) return
        if (QuizActivity.isShowing()) return
        // 刚拉起过就别频繁重拉，避免激烈竞争。
        if (System.currentTimeMillis() - lastQuizLaunchAt < RELAUNCH_GAP_MS) return
        GuardLog.w("watchdog", "quiz activity missing, relaunch")
        launchQuiz()
    }

    /** 拉起答题界面：优先无障碍通道，失败退到直接 startActivity。 */
    private fun launchQuiz() {
        // Stamped before trying, so a failed launch also holds the watchdog off for the gap.
        lastQuizLaunchAt = System.currentTimeMillis()
        val launched = GuardAccessibilityService.launchQuizActivity()
        if (launched) {
            GuardLog.i("service", "quiz launched via accessibility")
            return
        }
        // 兜底：无障碍没连上时直接 startActivity。
        GuardLog.w("service", "accessibility unavailable, fallback startActivity")
        val intent = Intent(this, QuizActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // An exception from startActivity is logged, and the user is told to enable the
        // accessibility service.
        runCatching { startActivity(intent) }
            .onFailure {
                GuardLog.e("service", "quiz launch failed", it)
                toast("请开启无障碍服务，否则无法自动弹出答题")
            }
    }

    override fun onDestroy() {
        stateJob?.cancel()
        watchdogJob?.cancel()
        super.onDestroy()
    }

    /** 从非主线程出 toast：先切到主线程，避免 "Can't toast on a thread with no Looper". */
    private fun toast(message: String) {
        mainHandler.post { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    private fun createChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "定时答题", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun buildNotification(text: String): Notification {
        val tapIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("电视时间管家 · 定时答题")
            .setContentText(text)
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(text))
    }

    /**
     * A disabled engine shows the same text whatever its state, and the when covers every state,
     * so there is no else branch.
     */
    private fun label(enabled: Boolean, state: LocalGuardState): String {
        if (!enabled) return "已关闭，不会弹出答题"
        return when (state) {
            LocalGuardState.IDLE -> "已开启 · 等待视频播放"
            LocalGuardState.WATCHING -> "已开启 · 正在累计观看时间"
            LocalGuardState.QUIZ_REQUIRED -> "答题时间到"
            LocalGuardState.QUIZZING -> "答题中，答对后继续"
            LocalGuardState.GRANTED -> "回答正确，继续观看"
        }
    }

    companion object {
        private const val CHANNEL_ID = "local_quiz"
        private const val NOTIFICATION_ID = 1001

        /** 看门狗体检间隔（毫秒）。 */
        private const val WATCHDOG_INTERVAL_MS = 2_000L

        /** 两次拉起答题界面的最小间隔，避免竞争（毫秒）。 */
        private const val RELAUNCH_GAP_MS = 3_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, GuardService::class.java))
        }
    }
}
