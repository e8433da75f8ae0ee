/*
 * Request body naming the user and the video comment to delete.
 */
package com.brinonor.android.bean

data class DeleteCommentReq(val user_id: Int, val video_comment_id: Int)
