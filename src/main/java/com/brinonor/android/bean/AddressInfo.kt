/*
 * Stores address and contact fields and implements Parcelable by hand. writeToParcel writes each
 * field in a fixed order, and CREATOR reads them back in the same order through the constructor's
 * positional parameters. Each nullable Int field is written as a 1 or 0 presence flag, followed by
 * the value only when it is present.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

data class AddressInfo(
    var city: String? = "",

    val create_time: String? = "",
    var detail_address: String? = "",

    var district: String? = "",

    var door_no: String? = "",
    var id: Int? = null,

    var isdefault: Int? = null,

    var name: String? = "",
    var phone: String? = "",

    var province: String? = "",
    val user_id: Int? = null
) : Parcelable {

    /**
     * The write order here must match the constructor parameter order that createFromParcel reads,
     * so reordering or adding a field on only one side shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(city)
        parcel.writeString(create_time)
        parcel.writeString(detail_address)
        parcel.writeString(district)
        parcel.writeString(door_no)
        // id and isdefault are mutable properties, so no smart cast applies and !! is needed after
        // the null check, while user_id is a val and needs none.
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeInt(id!!)
        } else {
            parcel.writeInt(0)
        }
        if (isdefault != null) {
            parcel.writeInt(1)
            parcel.writeInt(isdefault!!)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(name)
        parcel.writeString(phone)
        parcel.writeString(province)
        if (user_id != null) {
            parcel.writeInt(1)
            parcel.writeInt(user_id)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AddressInfo> {
            override fun createFromParcel(parcel: Parcel): AddressInfo {
                // Nullable Int fields are preceded by a presence flag
                return AddressInfo(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() else null
                )
            }

            override fun newArray(size: Int): Array<AddressInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
