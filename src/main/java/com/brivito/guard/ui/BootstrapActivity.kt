/*
 * Starts GuardService and finishes at once, so opening this activity starts the service without
 * showing any screen.
 */
package com.brivito.guard.ui

import android.app.Activity
import android.os.Bundle
import com.brivito.guard.platform.GuardService

class BootstrapActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GuardService.start(this)
        finish()
    }
}
