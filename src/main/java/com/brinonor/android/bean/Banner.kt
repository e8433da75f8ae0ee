/*
 * Holds one banner's fields as immutable, non-null values; as a data class it gets value equality,
 * hashCode, toString and copy generated.
 */
package com.brinonor.android.bean

data class Banner(
    val add_time: String,
    val article_id: Int,
    val banner_kind: Int,
    val category_id: Int,
    val content: String,
    val id: Int,
    val image_url: String,
    val modify_time: String,
    val name: String,
    val product_id: Int,
    val sort: Int,
    val sub_category_id: Int,
    val type: Int
)
