package com.brinonor.android.bean

/**
 * 加入购物车请求
 */
data class SaveCustomerCartReq(
    val user_id: Int,
    val product_id: Int,
    val count: Int
)
