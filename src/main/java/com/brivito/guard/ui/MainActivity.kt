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

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException unless the application class is GuardApplication.
        val container = (application as GuardApplication).container
        // The provider keeps one model per activity across configuration changes, so rotation
        // reuses it.
        val model = ViewModelProvider(this, LocalViewModel.Factory(container)).get(LocalViewModel::class.java)
        // Runs on every create, including recreation after configuration changes.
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
