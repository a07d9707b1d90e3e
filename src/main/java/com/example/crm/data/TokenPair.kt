package com.example.crm.data

import kotlinx.serialization.Serializable

/** The tokens that login and refresh return. */
@Serializable
data class TokenPair(
    val accessToken: String,
    val refreshToken: String
)
