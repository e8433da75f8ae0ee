/*
 * Speaker home page data: profile fields, follow count and follow state as Ints, and a
 * SpeakerHomeLiveInfo list.
 */
package com.brinonor.android.bean

import androidx.annotation.Keep
import java.util.ArrayList

@Keep
data class GetSpeakerHomeReturnInfo(
    val avatar_url: String,
    val follow_count: Int,
    val is_follow: Int,
    val list: ArrayList<SpeakerHomeLiveInfo>,
    val nickname: String
)
