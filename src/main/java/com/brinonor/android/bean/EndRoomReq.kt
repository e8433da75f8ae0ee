/*
 * Request body for ending a room; sid defaults to an empty string.
 */
package com.brinonor.android.bean

data class EndRoomReq(
    val user_id: Int,
    val room_id: Int,
    val sid: String? = ""
)
