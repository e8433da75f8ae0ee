package com.brinonor.android.bean

/**
 * 演讲者主页 直播数据对象
 */
data class SpeakerHomeLiveInfo(
    val avatar_url : String,
    val channel_id: String,
    val has_password: Int,// 是否显示锁标志
    val has_record: Int,// 是否显示回放标志
    val image_url: String,// 封面图
    val nickname: String,
    val password: String,// 密码
    val room_id: Int,// 直播间的id
    val speaker_id: Int, // 演讲者id
    val status: Int,// 直播状态
    val theme: String,// 标题
)
