package com.brinonor.android.bean

/**
 *  发货的请求参数bean
 * */
data class SendGoodsReq(
    val order_id: String,// 订单id
    val send_type : Int,// 发货方式
    val express_company: String? = "", // 快递公司
    val express_no: String? = "", // 运单号
)
