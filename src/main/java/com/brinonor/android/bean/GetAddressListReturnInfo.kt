/*
 * Carries one delivery address from the address list response and lets it cross Android component
 * boundaries through a Parcel. writeToParcel writes the fields in a fixed order and CREATOR reads
 * them back in that same order. The two must change together, because adding, removing or
 * reordering a field on one side shifts every later read.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 描述： 获取收货列表 返回信息类
 */
data class GetAddressListReturnInfo(
    val city: String? = null,
    val detail_address: String? = null,
    val district: String? = null,
    val door_no: String? = null,
    val id: Int? = null,
    val isdefault: Int? = null,
    val name: String? = null,
    val phone: String? = null,
    val province: String? = null
) : Parcelable {

    /**
     * No file descriptors are written, so no special-content flags are reported.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(city)
        writeString(detail_address)
        writeString(district)
        writeString(door_no)
        // nullable ints are written as a presence flag followed by the value
        if (id != null) {
            // For example, id = 5 writes 1 then 5, while a null id writes only 0.
            writeInt(1)
            writeInt(id)
        } else {
            writeInt(0)
        }
        if (isdefault != null) {
            writeInt(1)
            writeInt(isdefault)
        } else {
            writeInt(0)
        }
        writeString(name)
        writeString(phone)
        writeString(province)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GetAddressListReturnInfo> =
            object : Parcelable.Creator<GetAddressListReturnInfo> {
                // Each nullable Int reads its flag first, and only a nonzero flag triggers the
                // second readInt.
                override fun createFromParcel(source: Parcel): GetAddressListReturnInfo =
                    GetAddressListReturnInfo(
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        if (source.readInt() != 0) source.readInt() else null,
                        if (source.readInt() != 0) source.readInt() else null,
                        source.readString(),
                        source.readString(),
                        source.readString()
                    )

                // The array starts filled with nulls for the framework to populate.
                override fun newArray(size: Int): Array<GetAddressListReturnInfo?> =
                    arrayOfNulls(size)
            }
    }
}
