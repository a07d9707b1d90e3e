/*
 * Serializable to-do entry linked to a customer; only nextFollowAt may be null, and the other
 * fields default to zero or empty.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable data class TodoItem(
    val id: Long = 0, val customerId: Long = 0, val customerName: String = "",
    val type: String = "", val content: String = "",
    val nextFollowAt: String? = null, val due: String = "",
)
