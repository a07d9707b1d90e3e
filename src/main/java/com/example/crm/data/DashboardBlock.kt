/*
 * Serializable set of dashboard counts; any count missing from the input decodes as zero.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class DashboardBlock(
    val total: Long = 0L,
    val monthNew: Long = 0L,
    val deal: Long = 0L,
    val following: Long = 0L,
)
