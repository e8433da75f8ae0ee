package com.brinonor.android.bean

/**
 * 描述： farm登录 返回信息类
 */
data class FarmLoginReturnInfo(var farm_url: String)
