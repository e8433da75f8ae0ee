package com.brinonor.android.global

/**
 * 微信支付的回调事件
 *
 */
class WeChatPayEvent(var errCode: Int) {
}
