/*
 * Request body naming the single order to delete by its id.
 */
package com.brinonor.android.bean

data class DeleteOrderReq(val order_id: String)
