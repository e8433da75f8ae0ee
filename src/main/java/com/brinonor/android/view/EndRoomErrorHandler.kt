/*
 * Error consumer that only prints the throwable's stack trace.
 */
package com.brinonor.android.view

import io.reactivex.functions.Consumer

object EndRoomErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
