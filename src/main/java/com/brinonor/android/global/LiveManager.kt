package com.brinonor.android.global

import android.os.Handler
import android.os.Looper

/**
 * Guards re-entering a live room: after leaving one, the channels get 1.5 s to close before the
 * next room is entered (LiveFragment waits that long when canEnter is false).
 */
object LiveManager {
    var canEnter = true
        private set

    fun leave() {
        canEnter = false
        Handler(Looper.getMainLooper()).postDelayed({ canEnter = true }, 1500)
    }
}
