/*
 * Wraps a single order id, which is typed as a String rather than a number.
 */
package com.brinonor.android.bean

data class SubmitOrderReturnInfo(
        val order_id: String
)
