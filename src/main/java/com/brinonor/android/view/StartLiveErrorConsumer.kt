/*
 * Prints the stack trace of any error from the live-start recording chain.
 */
package com.brinonor.android.view

import io.reactivex.functions.Consumer

internal object StartLiveErrorConsumer : Consumer<Throwable> {
    override fun accept(errorThrowable: Throwable) {
        errorThrowable.printStackTrace()
    }
}
