/*
 * Carries a store id, order id and check code, all required and immutable.
 */
package com.brinonor.android.bean

data class CheckOrderReq(
    val store_id: Int,
    val order_id: String,
    val check_code: String
)
