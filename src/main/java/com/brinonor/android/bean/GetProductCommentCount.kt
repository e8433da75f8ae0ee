/*
 * Carries four comment counts through an Android Parcel. Each count is written as a presence flag:
 * 1 followed by the value, or just 0 for null. The Parcel constructor, reached via CREATOR, reads
 * the pairs back in the same total, good, mid, bad order.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

data class GetProductCommentCount (
    val total_count: Int?=0,
    val good_count: Int?=0,
    val mid_count: Int?=0,
    val bad_count: Int?=0
): Parcelable{
    /**
     * A 0 flag passes null, not the 0 default, so a count that was null before parcelling is still
     * null after.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null
    )

    /**
     * Example: total 5, good 3, mid null and bad 2 write 1, 5, 1, 3, 0, 1, 2.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (total_count != null){
            parcel.writeInt(1)
            parcel.writeInt(total_count)
        }else{
            parcel.writeInt(0)
        }

        if (good_count != null){
            parcel.writeInt(1)
            parcel.writeInt(good_count)
        }else{
            parcel.writeInt(0)
        }

        if (mid_count != null){
            parcel.writeInt(1)
            parcel.writeInt(mid_count)
        }else{
            parcel.writeInt(0)
        }

        if (bad_count != null){
            parcel.writeInt(1)
            parcel.writeInt(bad_count)
        }else{
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GetProductCommentCount> {
        override fun createFromParcel(parcel: Parcel): GetProductCommentCount {
            return GetProductCommentCount(parcel)
        }

        override fun newArray(size: Int): Array<GetProductCommentCount?> {
            return arrayOfNulls(size)
        }
    }
}
