/*
 * Plain holder for one product's detail, including its list of images.
 */
package com.brinonor.android.bean

/**
 * Every field is non-null, so each value must be supplied at construction.
 */
data class GetProductDetailReturnInfo (
    val content: String,
    val description: String,
    val image_url: String,
    val images: ArrayList<ProductImage>,
    val is_delete: Int,
    val join_discount: Int,
    val name: String,
    val price: String,
    val product_id: Int,
    val sold_count: Int,
    val status: String
)
