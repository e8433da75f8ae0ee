/*
 * Holds a user's profile values; only avatar_url, nickname and sex are var, so just those can
 * change after construction.
 */
package com.brinonor.android.bean

data class UserInfo(
    val user_id: Int,
    val loginname: String,
    val jifen: Int,
    var avatar_url: String,
    var nickname: String,
    var sex: Int,
    val vip_level: Int,
    val is_agent: Int,
    val is_shop: Int,
    val is_speaker: Int,
    val is_course: Int,
)
