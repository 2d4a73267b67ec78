/*
 * Read-only media-playing state that keeps consumers independent of how playback is detected.
 */
package com.brivito.guard.data.foreground

import kotlinx.coroutines.flow.StateFlow

/**
 * 播放源抽象：提供媒体是否正在播放的状态。
 */
interface PlaybackSource {
    val mediaActive: StateFlow<Boolean>
}
