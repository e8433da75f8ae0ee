package com.brinonor.android.bean

/**
 * 描述： 关注主播请求类
 */
data class FollowSpeakerReq(val user_id: Int, val speaker_id: Int, val type: String)
