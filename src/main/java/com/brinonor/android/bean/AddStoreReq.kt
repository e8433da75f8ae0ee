package com.brinonor.android.bean

/**
 * 代理商新增门店; image is the OSS object key of the store picture.
 */
class AddStoreReq {
    var agent_id: Int = 0
    var is_close: Int? = null
    var open_time: String? = "09:00"
    var close_time: String? = "21:00"
    var image: String? = null
    var name: String? = null
    var lat: String? = null
    var lng: String? = null
    var address: String? = null
    var loginname: String? = null
    var province: String? = null
    var city: String? = null
    var district: String? = null
}
