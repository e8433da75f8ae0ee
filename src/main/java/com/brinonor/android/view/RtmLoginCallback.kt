/*
 * Logs RTM login results. On failure it waits two seconds, bound to the activity through
 * bindThreadAndLifeCycle, and then RtmLoginRetryConsumer logs in again if RTM is still
 * disconnected.
 */
package com.brinonor.android.view

import com.brinonor.android.global.bindThreadAndLifeCycle
import com.brinonor.android.global.logE
import io.agora.base.Callback
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * 用于处理RTM登录回调
 * 登录失败时延迟2秒后重试登录
 */
class RtmLoginCallback(val activity: LiveActivity) : Callback<Void> {
    override fun onSuccess(res: Void?) {
        logE("RTM 登录成功")
    }

    override fun onFailure(throwable: Throwable?) {
        throwable?.printStackTrace()
        logE("RTM_loginFail ${throwable?.message}")

        Observable.timer(2000, TimeUnit.MILLISECONDS)
                .bindThreadAndLifeCycle(activity)
                .retryWhen(RetryDelayFunction)
                .subscribe(RtmLoginRetryConsumer(this), ThrowableLogConsumer)
    }
}
