package com.brinonor.android.bean

/**
 * 支付订单返回
 */
data class PayOrderReturnInfo(
    val pay_info: String
)
