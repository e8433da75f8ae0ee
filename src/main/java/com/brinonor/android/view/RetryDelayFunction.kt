package com.brinonor.android.view

import io.reactivex.Observable
import io.reactivex.ObservableSource
import java.util.concurrent.TimeUnit

/**
 *desc : RTM重连间隔
 */

object RetryDelayFunction : io.reactivex.functions.Function<Observable<Throwable>, ObservableSource<*>> {
    override /**
     * 延迟500毫秒进行重试
     */
    fun apply(it: Observable<Throwable>): Observable<Throwable> {
        // Each error is re-emitted after 500 ms, so retryWhen resubscribes without limit.
        return it.delay(500, TimeUnit.MILLISECONDS)
    }
}
