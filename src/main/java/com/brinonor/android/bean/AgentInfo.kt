package com.brinonor.android.bean

import java.math.BigDecimal

/**
 * Holds agent data, with balance kept as an exact BigDecimal value.
 */
data class AgentInfo(
    val agent_id: Int,
    val balance: BigDecimal,
    val city: String,
    val image_url: String,
    val is_active: Int,
    val name: String
)
