/*
 * Bundles a user id, a video id and comment text as one immutable value.
 */
package com.brinonor.android.bean

data class VideoCommentReq(val user_id: Int, val video_id: Int, val desc: String)
