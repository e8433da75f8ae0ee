package com.brinonor.android.bean

/**
 *  开始录制中的req body
 * */
data class StartRecordReq(
    val clientRequest: AgoraClientRequest,
    val cname: String,// 直播间 channelName
    val uid: String// 录制的uid
)
