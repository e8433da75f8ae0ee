/*
 * Store detail record: address text with lat/lng coordinates, opening and closing times as
 * strings, and is_open and is_close flags as Ints.
 */
package com.brinonor.android.bean

import androidx.annotation.Keep

@Keep
data class GetStoreDetailReturnInfo(
    val address: String,
    val agent_id: Int,
    val city: String,
    val close_time: String,
    val district: String,
    val image_url: String,
    val is_open: Int,
    val is_close: Int,
    val lat: Double,
    val lng: Double,
    val name: String,
    val open_time: String,
    val province: String
)
