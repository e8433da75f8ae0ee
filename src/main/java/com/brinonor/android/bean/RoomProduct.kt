package com.brinonor.android.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 房间内商品
 */
@Parcelize
data class RoomProduct(
        val image_url: String? = null,
        val name: String? = null,
        val price: Double? = null,
        val product_id: Int
) : Parcelable
