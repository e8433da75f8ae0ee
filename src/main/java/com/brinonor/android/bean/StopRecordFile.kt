package com.brinonor.android.bean

/**
 *  停止录制返回的文件信息
 * */
data class StopRecordFile(
    val filename: String,
    val isPlayable: String,// 是否可以播放
    val mixedAllUser: String,
    val sliceStartTime: String,
    val trackType: String,
    val uid: String// 推流id
)
