/*
 * Immutable value holder for one video entry: its URLs, maker identity, password fields, status,
 * theme and watch count.
 */
package com.brinonor.android.bean

data class GetMakerVideoListReturnInfo(
    val avatar_url: String,
    val has_password: Int,
    val image_url: String,
    val maker_id: Int,
    val nickname: String,
    val password: String,
    val status: String,
    val theme: String,
    val video_id: Int,
    val video_url: String,
    val watch_count: Int
)
