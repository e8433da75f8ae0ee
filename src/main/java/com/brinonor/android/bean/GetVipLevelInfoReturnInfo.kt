/*
 * Pairs a description string with a mutable ArrayList of VipInfo entries; copy() shares that same
 * list.
 */
package com.brinonor.android.bean

data class GetVipLevelInfoReturnInfo(val level_desc: String,
    val list: ArrayList<VipInfo>) {
}
