/*
 * Pairs a required integer user id with a required string order id.
 */
package com.brinonor.android.bean

data class CancelOrderReq(
    val user_id: Int,
    val order_id: String
)
