/*
 * Holds one comment entry with its id, desc, add_time and author fields.
 */
package com.brinonor.android.bean

data class GetVideoCommentListReturnInfo(
    val add_time: String,
    val avatar_url: String,
    val desc: String,
    val id: Int,
    val nickname: String,
    val user_id: Int
)
