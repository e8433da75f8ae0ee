/*
 * Holds a video's comment and like counts and an Int is_like flag.
 */
package com.brinonor.android.bean

data class GetVideoCommentAndLikeCountReturnInfo(
    val comment_count: Int,
    val like_count: Int,
    val is_like: Int
)
