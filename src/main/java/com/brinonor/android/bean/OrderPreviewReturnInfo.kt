/*
 * Carries the order preview result, including optional address and product list, and converts a
 * preview product into a comment product.
 */
package com.brinonor.android.bean

import java.math.BigDecimal
import java.util.ArrayList

data class OrderPreviewReturnInfo(
        val address_info: AddressInfo?=null,//收货地址
        val free_shipping_price: BigDecimal,//包邮金额
        val products: ArrayList<OrderPreviewProduct>?=null,//商品信息
        val rmb_jifen: Int,
        val shipping_price: BigDecimal,//邮费
        val total_price: BigDecimal,
        val total_product_price: BigDecimal//商品总价
)

/**
 * Copies only the id, name and image URL; every other field stays as CommentProduct() set it.
 */
fun OrderPreviewProduct.toCommentProduct():CommentProduct{
        val commentProduct = CommentProduct()
        commentProduct.product_id = product_id
        commentProduct.productName = name
        commentProduct.cover = image_url
        return commentProduct
}
