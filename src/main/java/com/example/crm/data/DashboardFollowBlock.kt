/*
 * Holds total and overdue counts; absent serialized fields decode as zero.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DashboardFollowBlock(val total: Long = 0L, val overdue: Long = 0L)
