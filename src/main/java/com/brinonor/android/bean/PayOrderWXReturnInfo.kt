package com.brinonor.android.bean

/**
 * 微信支付返回内容
 */
data class PayOrderWXReturnInfo(
    val pay_info: WXPayReq
)
