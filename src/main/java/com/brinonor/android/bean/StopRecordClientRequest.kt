package com.brinonor.android.bean

/**
 *  停止录制的body
 * */
class StopRecordClientRequest
