/*
 * Asks for an order preview of one user's products under an order type.
 */
package com.brinonor.android.bean

import java.util.ArrayList

data class OrderPreviewReq(
        val user_id: Int,
        val products: ArrayList<OrderProduct>,
        val order_type: Int
)
