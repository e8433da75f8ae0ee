/*
 * Prints the stack trace of share-room errors and does nothing else.
 */
package com.brinonor.android.view

import io.reactivex.functions.Consumer

/**
 * 分享房间回调-错误处理
 */
object ShareRoomErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
