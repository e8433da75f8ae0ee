package com.brinonor.android.bean

/**
 * 描述：获取收货列表 返回信息类
 */
data class GetAddressReturnInfo(var list: ArrayList<GetAddressListReturnInfo> )
