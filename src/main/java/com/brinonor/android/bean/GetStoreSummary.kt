/*
 * Pairs StoreInfo with an order count and a BigDecimal price total.
 */
package com.brinonor.android.bean

import androidx.annotation.Keep
import java.math.BigDecimal

@Keep
data class GetStoreSummary(
    val store_info: StoreInfo,
    val total_order: Int,
    val total_price: BigDecimal
)
