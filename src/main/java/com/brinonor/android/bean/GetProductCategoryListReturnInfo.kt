/*
 * Holds a product category's id, name and sort value, all required.
 */
package com.brinonor.android.bean

data class GetProductCategoryListReturnInfo (
    val category_id: Int,
    val name: String,
    val sort: Int
)
