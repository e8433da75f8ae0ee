/*
 * Request body pairing a user and order with the products being commented on.
 */
package com.brinonor.android.bean

import java.util.ArrayList

data class CommentProductReq(
  var user_id: Int,
  var order_id: String,
  var products: ArrayList<CommentProduct>
)
