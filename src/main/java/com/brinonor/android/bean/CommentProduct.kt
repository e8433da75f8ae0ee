/*
 * Carries one product's rating, text, image URLs and picked LocalMedia items, and converts them to
 * and from an Android Parcel. writeToParcel writes the fields in a fixed order, and the Parcel
 * constructor reads them back in that same order, so any field change must be made in both places.
 * A nullable Int or list is preceded by a flag int: 1 when present, 0 when null. A list then
 * carries its size, followed by its elements.
 */
package com.brinonor.android.bean

import android.os.Parcel
import android.os.Parcelable

import com.luck.picture.lib.entity.LocalMedia

import java.util.ArrayList

data class CommentProduct(
    var product_id: Int? = null,
    var productName: String? = null,
    var cover: String? = null,
    var star_num: Int = 5,
    var desc: String? = "",
    var images: ArrayList<String>? = ArrayList(),
    var fakeImages: ArrayList<LocalMedia>? = ArrayList()
) : Parcelable {
    /**
     * Reads each field in exactly the order writeToParcel writes it. The casts turn lists of
     * nullable elements into the declared non-null element types.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
        parcel.run { if (readInt() != 0) readInt() else null },
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.run {
            // A flag of 0 means the list was null. Otherwise a size follows; for example, flag 1
            // and size 2 are followed by two strings.
            if (readInt() != 0) {
                val size = readInt()
                val list = ArrayList<String?>(size)
                for (i in size downTo 1) {
                    list.add(readString())
                }
                return@run list as ArrayList<String>
            } else null
        },
        parcel.run {
            if (readInt() != 0) {
                val size = readInt()
                val list = ArrayList<LocalMedia?>(size)
                for (i in size downTo 1) {
                    // This class's class loader is passed so that the LocalMedia type can be
                    // resolved while each element is read.
                    list.add(readParcelable<LocalMedia>(CommentProduct::class.java.classLoader))
                }
                return@run list as ArrayList<LocalMedia>
            } else null
        }
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            // A null product_id writes only 0. A value of 7 writes 1 and then 7, which the
            // constructor's first read checks.
            product_id?.run {
                writeInt(1)
                writeInt(this)
            } ?: writeInt(0)
            writeString(productName)
            writeString(cover)
            writeInt(star_num)
            writeString(desc)
            images?.apply {
                writeInt(1)
                writeInt(size)
                forEach {
                    writeString(it)
                }
            } ?: writeInt(0)
            fakeImages?.apply {
                writeInt(1)
                writeInt(size)
                forEach { local ->
                    writeParcelable(local, flags)
                }
            } ?: writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CommentProduct> {
            override fun createFromParcel(parcel: Parcel): CommentProduct? {
                return CommentProduct(parcel)
            }

            override fun newArray(size: Int): Array<CommentProduct?> {
                return arrayOfNulls(size)
            }
        }
    }


}
