/*
 * Builds the contents of a server dropdown column: one menu item per server URL from the servers
 * state, then a divider, then a final item whose click passes the expanded and showAdd states to
 * the add action. Each server item's click gets the shared scope, the expanded state and its own
 * URL.
 */
package com.example.crm.feature.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class ServerSelectorColumnContent(
    private val showAdd: MutableState<Boolean>,
    private val servers: State<List<String>>,
    private val scope: CoroutineScope,
    private val expanded: MutableState<Boolean>,
    private val selected: State<String>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Reading the value during composition makes this content recompose when the list changes.
        // An empty list leaves only the divider and the add item.
        servers.value.forEach { url ->
            DropdownMenuItem(
                text = { ServerSelectorItemText(url) },
                onClick = { ServerSelectorItemClick(scope, expanded, url) },
                leadingIcon = { ServerSelectorItemLeadingIcon(url, selected) },
            )
        }
        HorizontalDivider()
        DropdownMenuItem(
            text = { ServerSelectorAddLabel() },
            // The click handler is remembered and recreated only when the showAdd state changes.
            onClick = remember(showAdd) { { ServerSelectorAddAction(expanded, showAdd) } },
            leadingIcon = { ServerSelectorAddLeadingIcon() },
        )
    }
}
