/*
 * Error consumer that only prints the throwable's stack trace.
 */
package com.brinonor.android.view

import io.reactivex.functions.Consumer

object PrintErrorHandler : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
    }

}
