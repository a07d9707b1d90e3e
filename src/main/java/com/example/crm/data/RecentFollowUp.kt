/*
 * Serializable follow-up record; every field defaults to empty, so absent keys still decode.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class RecentFollowUp(
    val customerName: String = "",
    val type: String = "",
    val content: String = "",
    val createdAt: String = ""
)
