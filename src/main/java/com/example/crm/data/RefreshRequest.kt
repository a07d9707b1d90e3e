/*
 * Serializable wrapper for one string with no default, so decoding fails without refreshToken.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String
)
