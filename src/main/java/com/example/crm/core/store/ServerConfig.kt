package com.example.crm.core.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** DataStore holding the saved server list and the selected server. */
private val Context.serverDataStore by preferencesDataStore(name = "crm_servers")

/** Persists the list of server base URLs and which one is active. */
class ServerConfig(private val context: Context) {

    private val serversKey = stringPreferencesKey("servers")
    private val selectedKey = stringPreferencesKey("selected")

    private val _servers = MutableStateFlow(listOf(DEFAULT))
    val servers: StateFlow<List<String>> = _servers.asStateFlow()

    private val _selected = MutableStateFlow(DEFAULT)
    val selected: StateFlow<String> = _selected.asStateFlow()

    @Volatile private var loaded = false

    /** Synchronously loads the saved servers, once. */
    fun loadNow() {
        if (loaded) return
        runBlocking { load() }
    }

    private suspend fun load() {
        if (loaded) return
        val prefs = context.serverDataStore.data.first()
        val saved = (prefs[serversKey] ?: "")
            .lineSequence()
            .mapNotNull { normalize(it) }
            .distinct()
            .toList()
            .ifEmpty { listOf(DEFAULT) }
        val sel = prefs[selectedKey]?.let { normalize(it) }
            ?.takeIf { it in saved }
            ?: saved.first()
        _servers.value = saved
        _selected.value = sel
        loaded = true
    }

    suspend fun select(url: String) {
        val u = normalize(url) ?: return
        if (u !in _servers.value) return
        _selected.value = u
        persist(_servers.value, u)
    }

    /** Adds a server (normalized) and selects it. Returns the added URL, or null if invalid. */
    suspend fun add(input: String): String? {
        val u = normalize(input) ?: return null
        val newList = (_servers.value + u).distinct()
        _servers.value = newList
        _selected.value = u
        persist(newList, u)
        return u
    }

    private suspend fun persist(servers: List<String>, selected: String) {
        context.serverDataStore.edit {
            it[serversKey] = servers.joinToString("\n")
            it[selectedKey] = selected
        }
    }

    companion object {
        /** Default server when nothing is saved. */
        val DEFAULT: String = "http://203.0.113.10:8080"

        /**
         * Normalizes a user-supplied address to a canonical base URL: adds a missing scheme
         * (defaults to http), trims, and strips any path/query/fragment. Returns null
         * if it is blank or can't be parsed as an http(s) URL.
         */
        fun normalize(raw: String): String? {
            var s = raw.trim()
            if (s.isEmpty()) return null
            if ("://" !in s) s = "http://$s"
            val url = s.toHttpUrlOrNull() ?: return null
            if (url.host.isBlank()) return null
            return url.newBuilder()
                .encodedPath("/")
                .query(null)
                .fragment(null)
                .build()
                .toString()
                .trimEnd('/') // drop trailing slash for consistency with DEFAULT
        }
    }
}
