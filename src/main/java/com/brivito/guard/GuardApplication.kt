/*
 * Application entry point that sets up logging first and then builds the shared dependency
 * container that the rest of the app reads.
 */
package com.brivito.guard

import android.app.Application

import com.brivito.guard.di.AppContainer
import com.brivito.guard.platform.GuardLog

/** Manual DI（不用 Hilt）。 */
class GuardApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Logging is installed first so the start line below can already be written.
        GuardLog.install(this)
        GuardLog.i("app", "start version=1.0.6")
        container = AppContainer(this)
    }
}
