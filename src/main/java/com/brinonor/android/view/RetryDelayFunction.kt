/*
 * Serves as retryWhen's handler: each upstream error is re-emitted 500 ms later, which triggers a
 * resubscription, with no cap on attempts.
 */
package com.brinonor.android.view

import io.reactivex.Observable
import io.reactivex.ObservableSource
import java.util.concurrent.TimeUnit

/**
 *desc : RTM重连间隔
 */

object RetryDelayFunction : io.reactivex.functions.Function<Observable<Throwable>, ObservableSource<*>> {
    /**
     * 延迟500毫秒进行重试
     */
    override fun apply(errors: Observable<Throwable>): Observable<Throwable> {
        return errors.delay(500, TimeUnit.MILLISECONDS)
    }
}
