/*
 * Supplies the replacement access token for the single 401 retry.
 */
package com.example.crm.core.network

/**
 * Refreshes the session, returning the new access token, or null when it could not be refreshed.
 */
interface TokenRefresher {
    suspend fun refresh(): String?
}
