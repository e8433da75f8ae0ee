/*
 * Immutable data holder for one video's fields; equality, hashing and copy come from the data
 * class.
 */
package com.brinonor.android.bean

data class GetVideoDetail(val category_id: Int,
    val category_name: String,
    val has_password: Int,
    val image_url: String,
    val maker_id: Int,
    val password: String,
    val status: String,
    val theme: String,
    val video_id: Int,
    val video_url: String,
    val watch_count: Int)
