/*
 * Logs a fixed start-recording failure message and prints the stack trace; the error is not
 * rethrown.
 */
package com.brinonor.android.view

import com.brinonor.android.global.logE
import io.reactivex.functions.Consumer

/**
 *desc : 开始录播错误处理Consumer
 */
object StartRecordErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        logE("开始录播失败")
        t.printStackTrace()
    }
}
