package com.brinonor.android.bean

/**
 * 支付订单请求
 */
data class PayOrderReq(
    val user_id: Int,
    val order_id: String,
    val payment_type: String
)
