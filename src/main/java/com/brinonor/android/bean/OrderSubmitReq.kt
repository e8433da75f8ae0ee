/*
 * Holds what an order submission sends: user, store, order type, products, paid_jifen, comment,
 * address and is_cart.
 */
package com.brinonor.android.bean

import java.util.ArrayList

data class OrderSubmitReq(
        var user_id: Int,
        var store_id: Int,
        var order_type: Int,
        var products: ArrayList<OrderProduct>,
        var paid_jifen: Int,
        var comment: String,
        var address_id: Int,
        var is_cart: Int
)
