/*
 * Reports the package behind each window-state change to ForegroundTracker and lets other code
 * check for the service and launch QuizActivity through the companion. The running instance is
 * kept in a volatile static field that is set on connect and cleared on destroy.
 */
package com.brivito.guard.platform

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.brivito.guard.ui.QuizActivity

class GuardAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        serviceInfo?.let { info ->
            info.flags = info.flags or AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
            // Assigning the changed info back to serviceInfo is what makes the system apply the
            // extra flag.
            serviceInfo = info
        }
        GuardLog.i("accessibility", "connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window-state changes count as a foreground switch, and all other events, including
        // null, are ignored.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName ?: return
        ForegroundTracker.update(pkg)
        GuardLog.i("foreground=$pkg cls=${event.className}")
    }

    override fun onInterrupt() {
        GuardLog.w("accessibility", "interrupted")
    }

    private fun launchQuiz() {
        // NEW_TASK is needed because the start comes from a service rather than an activity, and
        // CLEAR_TOP reuses a QuizActivity already on the stack.
        val intent = Intent(this, QuizActivity::class.java)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        runCatching { startActivity(intent) }
            .onSuccess { GuardLog.i("accessibility", "quiz activity launched") }
            .onFailure { e -> GuardLog.e("accessibility", "quiz launch failed", e) }
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
        @Volatile
        private var instance: GuardAccessibilityService? = null

        fun isConnected(): Boolean = instance != null

        fun launchQuizActivity(): Boolean {
            // Returns false when the service is not connected, so callers can tell that no quiz
            // was launched.
            val svc = instance ?: return false
            svc.launchQuiz()
            return true
        }
    }
}
