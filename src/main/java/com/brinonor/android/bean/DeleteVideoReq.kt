/*
 * Request body naming the user and the video to delete.
 */
package com.brinonor.android.bean

data class DeleteVideoReq(val user_id: Int, val video_id: Int)
