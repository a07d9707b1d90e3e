package com.example.crm.core.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.crm.data.TokenPair
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Incarcata o singura data in memorie, apoi librarie fara DataStore read (interceptor sync).
 */
class SessionStore(private val context: Context) {
    private val accessKey = stringPreferencesKey("access_token")
    private val refreshKey = stringPreferencesKey("refresh_token")

    @Volatile
    private var cachedAccess: String? = null
    @Volatile
    private var cachedRefresh: String? = null
    @Volatile
    private var loaded = false

    /**
     * Reads only the first snapshot of the stored preferences, then serves both tokens from
     * memory. Later calls return at once, so changes written to the store by other code are not
     * picked up here.
     */
    private suspend fun ensureLoaded() {
        if (loaded) return
        val prefs = context.dataStore.data.first()
        cachedAccess = prefs[accessKey]
        cachedRefresh = prefs[refreshKey]
        loaded = true
    }

    /** Interceptor sync: dupa prima await din ensureLoaded sau runBlocking initial. */
    fun accessNow(): String? {
        // On the first call this blocks the calling thread until the stored tokens are read. After
        // that it returns the cached value with no blocking.
        if (!loaded) runBlocking { ensureLoaded() }
        return cachedAccess
    }

    suspend fun accessToken(): String? {
        ensureLoaded()
        return cachedAccess
    }

    suspend fun refreshToken(): String? {
        ensureLoaded()
        return cachedRefresh
    }

    /**
     * A stored empty string counts as logged out, the same as no token.
     */
    suspend fun isLoggedIn(): Boolean = !accessToken().isNullOrEmpty()

    suspend fun save(tokens: TokenPair) {
        saveTokens(tokens.accessToken, tokens.refreshToken)
    }

    /**
     * The cache is updated before the disk write, so accessNow sees the new tokens immediately.
     */
    suspend fun saveTokens(access: String, refresh: String) {
        cachedAccess = access
        cachedRefresh = refresh
        loaded = true
        context.dataStore.edit { prefs ->
            prefs[accessKey] = access
            prefs[refreshKey] = refresh
        }
    }

    suspend fun clear() {
        cachedAccess = null
        cachedRefresh = null
        // Marking the store loaded stops a later read from restoring the old tokens.
        loaded = true
        context.dataStore.edit { it.clear() }
        onSessionInvalidated?.invoke()
    }

    /**
     * Invoked only by clear, after the stored tokens are erased.
     */
    @Volatile var onSessionInvalidated: (() -> Unit)? = null
}
