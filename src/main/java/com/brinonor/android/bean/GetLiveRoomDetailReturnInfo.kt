/*
 * Holds the detail of one live room and makes it Parcelable, so it can be passed between Android
 * components. The parcel constructor must read fields in exactly the order writeToParcel writes
 * them. Each nullable Int is stored as a presence flag followed by its value. The products list is
 * stored as a flag, a count, and then each product's own parcel form, and is read back through
 * RoomProduct's CREATOR.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

data class GetLiveRoomDetailReturnInfo(

    val avatar_url: String? = null,
    val channel_id: String,
    val has_password: Int? = null,
    val has_product: Int? = null,
    val image_url: String? = null,
    val is_follow: Int? = null,
    val nickname: String? = null,
    val password: String? = null,
    val products: ArrayList<RoomProduct>? = ArrayList(),
    val room_id: Int? = null,
    val speaker_id: Int? = null,
    val status: Int? = null,
    val theme: String? = "",
    val open_time: String? = "",
    val has_record: Int? = 0,
    val sid: String? = null,
    val source_type: Int? = 1,
    var resourceid: String? = null,
    var realSid: String? = null,
    var video_url: String? = null,
    var play_type: Int? = 1,
    var watch_count: Int = 0
) : Parcelable {
    /**
     * Reads mirror writeToParcel field by field, so moving or dropping any read shifts every later
     * value. The !! holds for parcels made here because channel_id is non-null and always written.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()!!,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) {
            // The count follows the presence flag. For example, flag 1 and size 2 are followed by
            // two product records.
            val size = parcel.readInt()
            val productList = arrayListOf<RoomProduct>()
            for (index in 0 until size) {
                // The creator is fetched by reflection from a static CREATOR field on RoomProduct.
                // If that field is missing, getField throws NoSuchFieldException.
                productList.add((RoomProduct::class.java.getField("CREATOR").get(null) as Parcelable.Creator<RoomProduct>).createFromParcel(parcel))
            }
            productList
        } else {
            null
        },
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readInt()
    ) {

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(avatar_url)
        parcel.writeString(channel_id)
        // A nullable Int is written as 1 then its value, or as 0 alone. For example, 3 becomes 1,
        // 3, and null becomes 0, which the reader turns back into null.
        has_password?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        has_product?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(image_url)
        is_follow?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(nickname)
        parcel.writeString(password)
        // An empty list writes 1 then 0 and comes back as an empty list, not null.
        products?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { product ->
                product.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)
        room_id?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        speaker_id?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        status?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(theme)
        parcel.writeString(open_time)
        has_record?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(sid)
        source_type?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(resourceid)
        parcel.writeString(realSid)
        parcel.writeString(video_url)
        play_type?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        // This non-null field is written with no flag, matching the constructor's final plain
        // readInt.
        parcel.writeInt(watch_count)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static field that Parcel unmarshalling looks
     * up.
     */
    companion object CREATOR : Parcelable.Creator<GetLiveRoomDetailReturnInfo> {
        override fun createFromParcel(parcel: Parcel): GetLiveRoomDetailReturnInfo {
            return GetLiveRoomDetailReturnInfo(parcel)
        }

        override fun newArray(size: Int): Array<GetLiveRoomDetailReturnInfo?> {
            // The array starts with every slot null, at the requested size.
            return arrayOfNulls(size)
        }
    }
}
