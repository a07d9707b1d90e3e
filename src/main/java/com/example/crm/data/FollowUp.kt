/*
 * Serializable follow-up note tied to a customer and its creator.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class FollowUp(
    val id: Long = 0,
    val customerId: Long = 0,
    val customerName: String = "",
    val type: String = "",
    val content: String = "",
    val nextFollowAt: String? = null,
    val creatorId: Long = 0,
    val creatorName: String = "",
    val createdAt: String = ""
)
