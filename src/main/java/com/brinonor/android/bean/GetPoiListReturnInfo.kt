/*
 * Carries one place entry through an Android Parcel as six strings, written by writeToParcel and
 * read back by the Parcel constructor in the same order.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

data class GetPoiListReturnInfo (
    var name: String?="",
    var address: String?=null,
    var pname: String?="",
    var cityname: String?="",
    var adname: String?="",
    var location: String?=null
): Parcelable{
    /**
     * Values come straight from readString, so a field written as null stays null rather than
     * falling back to the empty-string defaults.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * The order here must match the constructor's reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(pname)
        parcel.writeString(cityname)
        parcel.writeString(adname)
        parcel.writeString(location)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GetPoiListReturnInfo> {
        override fun createFromParcel(parcel: Parcel): GetPoiListReturnInfo {
            return GetPoiListReturnInfo(parcel)
        }

        override fun newArray(size: Int): Array<GetPoiListReturnInfo?> {
            return arrayOfNulls(size)
        }
    }
}
