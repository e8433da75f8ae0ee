/*
 * Carries one store's details; is_active and is_close are integers, and open and close times are
 * strings.
 */
package com.brinonor.android.bean

data class StoreInfo(
        val close_time: String,
        val image_url: String,
        val is_active: Int,
        val is_close: Int,
        val name: String,
        val open_time: String,
        val store_id: Int
)
