/*
 * Serializable name-count pair; defaults let decoded input omit either field.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class NameCount(
    val name: String = "",
    val count: Long = 0
)
