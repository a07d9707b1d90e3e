/*
 * Wraps one normalized server string in a suspend action that, when run, adds it to the shared
 * AppGraph.servers collection.
 */
package com.example.crm.feature.auth

import com.example.crm.core.AppGraph
import kotlinx.coroutines.CoroutineScope

internal class ServerSelectorAddServer(private val normalized: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppGraph.servers.add(normalized)
    }
}
