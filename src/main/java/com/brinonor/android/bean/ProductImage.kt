package com.brinonor.android.bean

/**
 * 产品图片
 */
data class ProductImage(
    val image_url: String,
    val sort: Int
)
