/*
 * Serializable customer summary whose fields fall back to zero or empty text when absent from the
 * input.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class CustomerBrief(
    val id: Long = 0L,
    val name: String = "",
    val level: String = "",
    val status: String = "",
    val createdAt: String = "",
)
