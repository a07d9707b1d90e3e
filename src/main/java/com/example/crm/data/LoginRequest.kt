/*
 * Serializable login credentials; both fields lack defaults, so both are required.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val account: String,
    val password: String
)
