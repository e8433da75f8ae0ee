/*
 * Pairs a required integer store id with a required string order id.
 */
package com.brinonor.android.bean

data class ChangeToCompanyReq(
    val store_id: Int,
    val order_id: String
)
