/*
 * Holds a serializable dashboard of customer, opportunity and follow-up blocks.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a block is missing from input.
 */
@Serializable
data class CrmDashboard(
    val customers: DashboardBlock = DashboardBlock(),
    val opportunities: DashboardOppBlock = DashboardOppBlock(),
    val followUps: DashboardFollowBlock = DashboardFollowBlock(),
)
