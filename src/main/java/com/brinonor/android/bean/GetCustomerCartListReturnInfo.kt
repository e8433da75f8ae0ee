package com.brinonor.android.bean

import java.math.BigDecimal

/***
 * @param join_discount 是否参与优惠  0参与  1不参与
 * @param product_status 产品状态
 *
 */
data class GetCustomerCartListReturnInfo(
    val cart_id: Int,
    var count: Int,
    val image_url: String,
    val join_discount: Int,
    val price: BigDecimal,
    val product_id: Int,
    val product_name: String,
    val product_status: String,
    var isSelect: Int = 0
)
