/*
 * Holds one product comment and carries it across a Parcel. writeToParcel and
 * Creator.createFromParcel must handle the fields in the same order. Nullable ints and the image
 * list are each preceded by a 1/0 presence flag, so the reader checks the flag before reading a
 * value. Images are written by each CommentImage's own writeToParcel and read back through its
 * static CREATOR.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

data class GetProductCommentListReturnInfo (
	val add_time: String?= "",
	val avatar_url: String?= "",
	val desc: String?= "",
	val id: Int?=   null,
	val images: ArrayList<CommentImage>? = null,
	val level: Int?=   null,
	val nickname: String?= "",
	val star_num: Int?=   null
):Parcelable {
	/**
	 * Returning 0 reports that the parcel holds no special objects such as file descriptors.
	 */
	override fun describeContents(): Int {
	return 0
	}

	// Nullable values and the image list are prefixed with a 1/0 presence flag
	override fun writeToParcel(parcel: Parcel, flag: Int) = with(parcel) {
		writeString(add_time)
		writeString(avatar_url)
		writeString(desc)
		if (id != null) {
			writeInt(1)
			writeInt(id)
		} else {
			writeInt(0)
		}
		if (images != null) {
			writeInt(1)
			// The count goes before the elements so the reader knows how many records follow; two
			// images write 1, 2, then two image records.
			writeInt(images.size)
			for (image in images) {
				image.writeToParcel(parcel, 0)
			}
		} else {
			writeInt(0)
		}
		if (level != null) {
			writeInt(1)
			writeInt(level)
		} else {
			writeInt(0)
		}
		writeString(nickname)
		if (star_num != null) {
			writeInt(1)
			writeInt(star_num)
		} else {
			writeInt(0)
		}
	}

	companion object {
	@JvmField
	val CREATOR: Parcelable.Creator<GetProductCommentListReturnInfo> = Creator()
	}

	class Creator : Parcelable.Creator<GetProductCommentListReturnInfo> {
	/**
	 * Constructor arguments are evaluated in order, matching the write order, so reordering either
	 * side shifts every later field.
	 */
	override fun createFromParcel(source: Parcel): GetProductCommentListReturnInfo =
	GetProductCommentListReturnInfo(
	source.readString(),
	source.readString(),
	source.readString(),
	if (source.readInt() != 0) { source.readInt() } else  null ,
	if (source.readInt() != 0) {ArrayList<CommentImage>().apply { for(i in 1..source.readInt())
		// A written count of 0 makes the range 1..0 empty, giving an empty list rather than null.
		add((CommentImage::class.java.getField("CREATOR").get(null) as Parcelable.Creator<CommentImage>).createFromParcel(source) )}} else { null },
	if (source.readInt() != 0) { source.readInt() } else  null ,
	source.readString(),
	if (source.readInt() != 0) { source.readInt() } else  null )

	override fun newArray(size: Int): Array<GetProductCommentListReturnInfo?> {
	return arrayOfNulls(size)
	}
	}
}
