/*
 * Holds one product line of an order preview, with its count, image, status and prices kept as
 * BigDecimal.
 */
package com.brinonor.android.bean

import java.math.BigDecimal

data class OrderPreviewProduct(
        val content: String,
        val count: Int,
        val description: String,
        val image_url: String,
        val join_discount: BigDecimal,
        val name: String,
        val price: BigDecimal,
        val product_id: Int,
        val status: String,
        val vip_price: BigDecimal
)
