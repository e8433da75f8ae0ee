package com.brinonor.android.bean

/**
 *  停止录制中的 body 参数
 * */
data class StopRecordReq(
    val cname: String,// 直播间号
    val uid: String,// 推流id
    val clientRequest: StopRecordClientRequest
)
