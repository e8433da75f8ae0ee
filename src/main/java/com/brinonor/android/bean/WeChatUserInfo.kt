/*
 * Stores four optional strings and lets them travel through Android Parcels: writeToParcel writes
 * them in declaration order, and the Creator reads them back in that same order.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

data class WeChatUserInfo(
    var unionId: String? = null,
    var name: String? = null,
    var gender: String? = null,
    var iconUrl: String? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeChatUserInfo> = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(unionId)
        parcel.writeString(name)
        parcel.writeString(gender)
        parcel.writeString(iconUrl)
    }

    class Creator : Parcelable.Creator<WeChatUserInfo> {
        override fun createFromParcel(parcel: Parcel): WeChatUserInfo {
            // Reads must follow the write order exactly; swapping any two would silently move
            // values between fields.
            return WeChatUserInfo(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<WeChatUserInfo?> {
            return arrayOfNulls(size)
        }
    }
}
