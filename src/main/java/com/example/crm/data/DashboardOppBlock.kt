/*
 * Holds an active count, two amounts and stage counts; absent fields decode as zero or empty.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DashboardOppBlock(
    val active: Long = 0L,
    val amount: Double = 0.0,
    val winAmount: Double = 0.0,
    val stages: List<StageCount> = emptyList()
)
