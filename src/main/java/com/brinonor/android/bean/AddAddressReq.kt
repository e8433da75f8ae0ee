package com.brinonor.android.bean

/**
 * 新增收货地址; isdefault is 1 for the default address, else 0.
 */
open class AddAddressReq {
    var user_id: Int? = null
    var name: String? = null
    var phone: String? = null
    var detail_address: String? = null
    var door_no: String? = null
    var isdefault: Int = 0
    var province: String? = null
    var city: String? = null
    var district: String? = null
}
