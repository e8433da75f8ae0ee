/*
 * Carries one nearby-store entry through an Android Parcel. writeToParcel writes the fields in
 * declaration order, and the Parcel constructor, reached via CREATOR, reads them back in that same
 * order, so the two must change together.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

data class GetNearbyStoreListReturnInfo (
    val distance: String?=null,
    val store_id: Int?=null,
    val name: String?=null,
    val address: String?=null,
    val open_time: String?=null,
    val close_time: String?=null,
    val is_open: Int?=null
): Parcelable{
    /**
     * Reads must mirror writeToParcel exactly. For each Int, a flag of 0 yields null; otherwise
     * the next int is the value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(distance)
        // A nullable Int is written as a presence flag: store_id 42 becomes 1, 42, and null
        // becomes a single 0.
        if (store_id != null){
            parcel.writeInt(1)
            parcel.writeInt(store_id)
        }else{
            parcel.writeInt(0)
        }
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(open_time)
        parcel.writeString(close_time)
        if (is_open != null){
            parcel.writeInt(1)
            parcel.writeInt(is_open)
        }else{
            parcel.writeInt(0)
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GetNearbyStoreListReturnInfo> {
        override fun createFromParcel(parcel: Parcel): GetNearbyStoreListReturnInfo {
            return GetNearbyStoreListReturnInfo(parcel)
        }

        override fun newArray(size: Int): Array<GetNearbyStoreListReturnInfo?> {
            return arrayOfNulls(size)
        }
    }
}
