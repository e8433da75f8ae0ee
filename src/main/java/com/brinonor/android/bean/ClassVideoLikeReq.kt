/*
 * Holds three required integers: user id, video id and like_type, none validated here.
 */
package com.brinonor.android.bean

data class ClassVideoLikeReq(
    val user_id: Int,
    val video_id: Int,
    val like_type: Int
)
