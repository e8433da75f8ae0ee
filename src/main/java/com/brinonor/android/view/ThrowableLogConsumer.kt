/*
 * Prints the stack trace of any Throwable and serves as RtmLoginCallback's error handler.
 */
package com.brinonor.android.view

import io.reactivex.functions.Consumer

object ThrowableLogConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
