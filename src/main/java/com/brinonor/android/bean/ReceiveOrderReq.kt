package com.brinonor.android.bean

/**
 * 确认收货
 */
data class ReceiveOrderReq(
    val order_id: String
)
