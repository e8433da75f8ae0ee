package com.brinonor.android.bean

/***
 * 物流的类
 */
data class GetExpressCompanyListReturnInfo(val id: Int, val name: String, val code: String)
