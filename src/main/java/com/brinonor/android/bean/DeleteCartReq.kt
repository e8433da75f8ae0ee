/*
 * Request body listing the ids of the cart entries to remove.
 */
package com.brinonor.android.bean

import java.util.ArrayList

data class DeleteCartReq(val cart_ids: ArrayList<Int>)
