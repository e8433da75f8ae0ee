package com.brinonor.android.bean

/**
 * 描述：获取收益列表 返回类
 */
data class GetAgentBalancePage(val description: String, val count: String, val add_time: String)
