/*
 * Builds the app's shared objects once, loading the question bank from assets synchronously in the
 * constructor. Its coroutines share one scope, where the SupervisorJob keeps a failing child from
 * cancelling the others.
 */
package com.brivito.guard.di

import android.content.Context
import com.brivito.guard.data.foreground.MediaPlaybackDetector
import com.brivito.guard.data.local.LocalSettings
import com.brivito.guard.data.local.QuestionBank
import com.brivito.guard.domain.LocalGuardEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppContainer(context: Context) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val settings = LocalSettings(context)
    val questionBank: QuestionBank = QuestionBank.load(context)
    val playbackDetector = MediaPlaybackDetector(context, scope)

    val guardEngine = LocalGuardEngine(
        settings = settings,
        playback = playbackDetector,
        scope = scope,
    )
}
