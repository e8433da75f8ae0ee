package com.brinonor.android.bean

/**
 *  返回的两个数据 resourceId sid
 * */
data class StartRecordReturnInfo(
    val resourceId: String,
    val sid: String,
)
