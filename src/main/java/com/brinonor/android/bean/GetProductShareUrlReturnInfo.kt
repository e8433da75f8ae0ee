/*
 * Plain holder for a product's share link, name, description and image.
 */
package com.brinonor.android.bean

data class GetProductShareUrlReturnInfo (
        val share_url: String,
        val image_url: String,
    val name: String,
    val description: String
)
