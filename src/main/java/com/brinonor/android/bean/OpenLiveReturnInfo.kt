/*
 * Immutable pair of a numeric room id and a string channel id.
 */
package com.brinonor.android.bean

data class OpenLiveReturnInfo(val room_id: Int,
    val channel_id: String) {
}
