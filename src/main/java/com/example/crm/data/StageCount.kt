/*
 * Serializable stage row with a count and an amount; the defaults let a missing key still decode.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable data class StageCount(val stage: String = "", val count: Long = 0, val amount: Double = 0.0)
