/*
 * Audio frame observer that ignores every frame it receives, including null.
 */
package com.brinonor.android.view

import io.agora.mediaplayer.AudioFrameObserver
import io.agora.mediaplayer.data.AudioFrame

object AudioNoopObserver : AudioFrameObserver {
    override fun onFrame(audioFrame: AudioFrame?) {
    }
}
