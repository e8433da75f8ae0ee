/*
 * On the timer tick, calls the activity's rtmLogin only when RTM reports it is not connected, so a
 * connection that has already been restored is left alone.
 */
package com.brinonor.android.view

import io.agora.sdk.manager.RtmManager
import io.reactivex.functions.Consumer

/**
 *desc : RTM回调-重试登录
 */
class RtmLoginRetryConsumer(private val listener: RtmLoginCallback) : Consumer<Long> {
    override fun accept(t: Long) {
        if (!RtmManager.instance().isConnected) {
            listener.activity.rtmLogin()
        }
    }
}
