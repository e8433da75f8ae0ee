/*
 * Holds a user's current and next VIP level with their growth values.
 */
package com.brinonor.android.bean

data class GetUserVipLevelInfo(
    val growth_value: Int,
    val next_growth_value: Int,
    val next_vip_level: Int,
    val user_id: Int,
    val vip_level: Int
)
