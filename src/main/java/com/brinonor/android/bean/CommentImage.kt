/*
 * @Parcelize generates the Parcelable code; both nullable image URLs default to empty strings
 * rather than null.
 */
package com.brinonor.android.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CommentImage(
    val image_url: String? = "",
    val small_image_url: String? = ""
) : Parcelable
