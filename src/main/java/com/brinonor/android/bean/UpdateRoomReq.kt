/*
 * Immutable holder of three Int values; none has a default, so each must be supplied.
 */
package com.brinonor.android.bean

data class UpdateRoomReq(
    val user_id: Int,
    val room_id: Int,
    val status: Int
)
