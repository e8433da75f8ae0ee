/*
 * Identifies a store by id and carries one type and value pair, both strings.
 */
package com.brinonor.android.bean

data class StoreInfoUpdateReq(
        val store_id: Int,
        val type: String,
        val value: String
)
