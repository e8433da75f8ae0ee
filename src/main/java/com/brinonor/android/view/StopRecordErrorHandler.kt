/*
 * Prints the throwable's stack trace, then shows its message, which may be null, in a toast.
 */
package com.brinonor.android.view

import com.brinonor.android.global.toast
import io.reactivex.functions.Consumer

object StopRecordErrorHandler : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
        toast(throwable.message)
    }
}
