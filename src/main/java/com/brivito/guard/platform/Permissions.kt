/*
 * Reports whether this app's accessibility service is among the system's enabled accessibility
 * services, and builds the intent that opens the system's accessibility settings screen.
 */
package com.brivito.guard.platform

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

object Permissions {
    /**
     * True when the system's list of enabled accessibility services names this app's
     * [GuardAccessibilityService].
     */
    fun accessibilityEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val own = ComponentName(context, GuardAccessibilityService::class.java)
        // The setting joins entries with ':'. Each entry is parsed as a component, so a short
        // "pkg/.Class" entry matches the full class name.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == own }
    }

    fun accessibilitySettingsIntent(): Intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
}
