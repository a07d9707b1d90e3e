/*
 * Immutable serializable snapshot of workbench figures, with counts as Long and money totals as
 * Double.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

/**
 * When decoding, any missing key takes its zero default instead of failing.
 */
@Serializable
data class WorkbenchStats(
    val customers: Long = 0,
    val following: Long = 0,
    val deal: Long = 0,
    val weekNew: Long = 0,
    val oppActive: Long = 0,
    val oppAmount: Double = 0.0,
    val winAmount: Double = 0.0,
    val today: Long = 0,
    val overdue: Long = 0,
    val upcoming: Long = 0
)
