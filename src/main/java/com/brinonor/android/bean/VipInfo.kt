/*
 * Holds a name and three integers, among them a level, as immutable data.
 */
package com.brinonor.android.bean

data class VipInfo(val discount_value: Int, val growth_value: Int, val name: String, val vip_level: Int)
