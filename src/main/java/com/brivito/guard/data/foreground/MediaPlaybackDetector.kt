/*
 * Polls the audio service every two seconds for whether music is playing and publishes the result
 * as a state flow that readers observe through PlaybackSource. The loop starts on construction and
 * runs in the caller's scope until that scope is cancelled.
 */
package com.brivito.guard.data.foreground

import android.content.Context
import android.media.AudioManager

import com.brivito.guard.platform.GuardLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 媒体播音检测：audioManager.isMusicActive（STREAM_MUSIC）。
 *
 * 轮询 [POLL_INTERVAL_MS]（2s）。
 */
class MediaPlaybackDetector(
    context: Context,
    scope: CoroutineScope,
) : PlaybackSource {

    private val audioManager: AudioManager? =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    private val _mediaActive = MutableStateFlow(false)
    override val mediaActive: StateFlow<Boolean> = _mediaActive.asStateFlow()

    init {
        scope.launch {
            while (isActive) {
                // A missing audio service counts as no media playing.
                val next = audioManager?.isMusicActive ?: false
                // Only changes are logged, and assigning an equal value to the state flow emits
                // nothing new.
                if (next != _mediaActive.value) {
                    GuardLog.i("playback", "mediaActive=$next")
                }
                _mediaActive.value = next
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 2_000L
    }
}
