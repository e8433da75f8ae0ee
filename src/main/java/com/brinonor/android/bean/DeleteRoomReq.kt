/*
 * Request body for deleting a room; sid defaults to null when omitted.
 */
package com.brinonor.android.bean

data class DeleteRoomReq(val user_id: Int, val room_id: Int, val sid: String? = null)
