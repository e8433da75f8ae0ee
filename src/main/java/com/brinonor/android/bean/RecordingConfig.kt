package com.brinonor.android.bean

import java.util.ArrayList

/**
 * 录制配置参数
 * @param transcodingConfig 转码配置参数
 */

data class RecordingConfig(
    val channelType: Int,
    val streamTypes: Int,
    val videoStreamType: Int? = null,
    val maxIdleTime: Int? = null,
    val subscribeAudioUids: ArrayList<String>? = null,
    val subscribeUidGroup: Int? = null,
    val subscribeVideoUids: ArrayList<String>? = null,
    var transcodingConfig: TranscodingConfig? = null
)
