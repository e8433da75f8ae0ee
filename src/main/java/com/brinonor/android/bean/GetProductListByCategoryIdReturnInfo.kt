/*
 * Plain holder for one product entry; its fields hold no images list.
 */
package com.brinonor.android.bean

data class GetProductListByCategoryIdReturnInfo (
	val description: String,
	val image_url: String,
	val is_delete: Int,
	val join_discount: Int,
	val name: String,
	val price: String,
	val product_id: Int,
	val status: String
)
