package com.brinonor.android.bean

import java.math.BigDecimal

/**
 * 描述： 查询数据 返回类数据
 */
data class GetAgentTodaySummaryReturnInfo(val agent_info: AgentInfo, val total_order: Int, val total_price: BigDecimal)
