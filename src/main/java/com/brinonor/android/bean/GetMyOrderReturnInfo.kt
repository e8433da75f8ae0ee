/*
 * Holds one order's details as plain values: customer and store identity, shipping address,
 * express tracking, payment amounts and the ordered products. Money amounts use BigDecimal so sums
 * and comparisons stay exact in decimal instead of picking up binary floating-point rounding.
 */
package com.brinonor.android.bean

import java.math.BigDecimal
import java.util.ArrayList

/**
 * The generated equals, hashCode and copy cover every constructor property, including the contents
 * of the products list. Because that ArrayList stays mutable behind its val reference, changing it
 * changes the object's hash, and a copy shares the same list.
 */
data class GetMyOrderReturnInfo(
     val add_time: String,
     val agent_id: Int,
     val charge_id: Int,
     val check_code: String,
     val comment: String,
     val customer_id: Int,
     val customer_name: String,
     val customer_phone: String,
     val discount_value: Int,
     val express_company: String,
     val express_no: String,
     val express_url: String,
     val is_change_to_company: Int,
     val order_id: String,
     val order_status: String,
     val order_type: Int,
     val paid_jifen: Int,
     val paid_jifen_rmb: BigDecimal,
     val pay_time: String,
     val complete_time: String,
     val payment_type: String,
     val products: ArrayList<OrderPreviewProduct>,
     val send_type: Int,
     val shipping_address: String,
     val shipping_city: String,
     val shipping_district: String,
     val shipping_door_no: String,
     val shipping_name: String,
     val shipping_phone: String,
     val shipping_price: BigDecimal,
     val shipping_province: String,
     val store_address: String,
     val store_id: Int,
     val store_name: String,
     val paid_cash: BigDecimal,
     val total_price: BigDecimal,
) {
}
