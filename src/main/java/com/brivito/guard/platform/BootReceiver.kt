/*
 * Starts the guard service after boot, after a vendor quick-boot broadcast, or when this app's
 * package is replaced.
 */
package com.brivito.guard.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            ACTION_QUICKBOOT_POWERON,
            ACTION_HTC_QUICKBOOT_POWERON,
            -> {
                GuardLog.i("boot", "${intent.action} -> start guard service")
                // A failure to start is logged and swallowed, so onReceive never throws, and any
                // other action or a null intent does nothing.
                runCatching { GuardService.start(context) }
                    .onFailure { e -> GuardLog.e("boot", "start guard service failed", e) }
            }
        }
    }

    private companion object {
        const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
        const val ACTION_HTC_QUICKBOOT_POWERON = "com.htc.intent.action.QUICKBOOT_POWERON"
    }
}
