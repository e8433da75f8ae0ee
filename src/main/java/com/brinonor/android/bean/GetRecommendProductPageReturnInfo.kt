/*
 * Holds one recommended product and lets it travel between Android components as a Parcelable:
 * writeToParcel flattens the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class GetRecommendProductPageReturnInfo(
    var image_url: String? = "",
    var join_discount: Int? = 0,
    var name: String? = "",
    var price: String? = "",
    var product_id: Int? = null,
    var sold_count: Int? = 0,
    var isAdd: Boolean? = false
): Parcelable {
    /**
     * The reads must follow writeToParcel's field order exactly, or every later field is misread.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() },
        parcel.readInt().takeIf { it != 0 }?.let { parcel.readInt() != 0 }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image_url)
        // Each nullable number is written as a presence flag and then its value: 5 becomes 1,5,
        // and null becomes a single 0, which the constructor reads back as null.
        join_discount?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?: parcel.writeInt(0)
        parcel.writeString(name)
        parcel.writeString(price)
        product_id?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?: parcel.writeInt(0)
        sold_count?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?: parcel.writeInt(0)
        isAdd?.let {
            parcel.writeInt(1)
            // A true isAdd is stored as 1,1 and a false one as 1,0.
            parcel.writeInt(if (it) 1 else 0)
        }?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GetRecommendProductPageReturnInfo> {
        override fun createFromParcel(parcel: Parcel): GetRecommendProductPageReturnInfo {
            return GetRecommendProductPageReturnInfo(parcel)
        }

        override fun newArray(size: Int): Array<GetRecommendProductPageReturnInfo?> {
            return arrayOfNulls(size)
        }
    }
}
