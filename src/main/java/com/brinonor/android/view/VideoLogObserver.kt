/*
 * Logs every video frame it receives, null included, through logE with a fixed prefix.
 */
package com.brinonor.android.view

import com.brinonor.android.global.logE
import io.agora.mediaplayer.VideoFrameObserver
import io.agora.mediaplayer.data.VideoFrame

object VideoLogObserver : VideoFrameObserver {
    override fun onFrame(frame: VideoFrame?) {
        logE("agoraMediaPlayerKit video onFrame :$frame")
    }
}
