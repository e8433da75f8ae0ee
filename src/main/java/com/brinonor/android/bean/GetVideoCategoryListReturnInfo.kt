/*
 * Pairs an id with a name and makes it Parcelable: writeToParcel writes id then name, and the
 * CREATOR companion reads them back in that order.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

data class GetVideoCategoryListReturnInfo(
    val id: Int,
    val name: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<GetVideoCategoryListReturnInfo> {
        override fun createFromParcel(parcel: Parcel): GetVideoCategoryListReturnInfo {
            // Reads follow the write order, and the !! throws if the parcel yields a null string.
            return GetVideoCategoryListReturnInfo(
                parcel.readInt(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<GetVideoCategoryListReturnInfo?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

}
