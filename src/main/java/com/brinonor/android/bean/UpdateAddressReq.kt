package com.brinonor.android.bean

/**
 * 修改收货地址: the fields of a new address, keyed on the address id.
 */
class UpdateAddressReq : AddAddressReq() {
    var id: Int? = null
}
