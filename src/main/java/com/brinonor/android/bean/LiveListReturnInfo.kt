/*
 * Immutable record of one room's fields; equality compares all nine properties, passwords
 * included.
 */
package com.brinonor.android.bean

data class LiveListReturnInfo(val room_id: Int,
    val status: Int,
    val image_url: String,
    val speaker_id: Int,
    val avatar_url: String,
    val nickname: String,
    val theme: String,
    val has_password: Int,
    val password: String
) {
}
