/*
 * Pairs a product id with a count and lets Android pass the pair through a Parcel.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

data class OrderProduct(
        val product_id: Int,
        val count: Int
) : Parcelable {
        override fun describeContents(): Int {
                return 0
        }

        /**
         * Writes product_id and then count; createFromParcel reads them back in that same order,
         * so both methods must change together.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
                with(dest) {
                        writeInt(product_id)
                        writeInt(count)
                }
        }

        companion object CREATOR : Parcelable.Creator<OrderProduct> {
                override fun createFromParcel(parcel: Parcel): OrderProduct {
                        return OrderProduct(parcel.readInt(), parcel.readInt())
                }

                override fun newArray(size: Int): Array<OrderProduct?> {
                        return arrayOfNulls(size)
                }
        }
}
