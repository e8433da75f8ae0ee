/*
 * Holds a store's id, name and address, with open and close times as strings.
 */
package com.brinonor.android.bean

data class AgentStoreInfo(
    val address: String,
    val close_time: String,
    val name: String,
    val open_time: String,
    val store_id: Int
)
