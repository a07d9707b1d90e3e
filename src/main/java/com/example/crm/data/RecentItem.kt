/*
 * Serializable name, type and createdAt triple; absent fields decode as empty strings.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class RecentItem(
    val name: String = "",
    val type: String = "",
    val createdAt: String = ""
)
