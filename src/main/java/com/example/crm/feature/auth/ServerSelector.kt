/*
 * The server choice on the login screen: a button showing the selected server that opens a
 * dropdown of the saved ones (ServerSelectorColumnContent), and a dialog that adds a new address
 * through ServerConfig, refusing one that does not normalize.
 */
package com.example.crm.feature.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.example.crm.core.AppGraph
import com.example.crm.core.store.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reads the saved servers and the current choice from AppGraph.servers as Compose state. The menu
 * and add-dialog flags are held in remembered state, which the helper functions below change.
 */
@Composable
fun ServerSelector() {
    val servers = AppGraph.servers.servers.collectAsState()
    val selected = AppGraph.servers.selected.collectAsState()
    val scope = rememberCoroutineScope()
    // Both the item click and the add action set this back to false before doing their work, so
    // the menu closes as soon as a choice is made.
    val expanded = remember { mutableStateOf(false) }
    // Used here as a MutableState<Boolean>; while it is true, the add dialog below is composed.
    val showAdd = remember { ServerSelectorShowAdd() }
    // Remembered once, it holds the State objects themselves rather than their values. It
    // therefore reads servers and selected when it draws and sees later changes without being
    // recreated.
    val content = remember { ServerSelectorColumnContent(showAdd, servers, scope, expanded, selected) }
    Box {
        OutlinedButton(onClick = { expanded.value = true }, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Filled.Dns, null)
            Text("服务器：${selected.value}")
        }
        // The remembered content object draws the menu rows in the DropdownMenu's column scope.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) { content(this) }
    }
    // The dialog is composed only while showAdd is true. Its remembered input and error are
    // dropped when it closes, so each opening starts with an empty field.
    if (showAdd.value) ServerSelectorAddDialog(showAdd, scope)
}

@Composable
private fun ServerSelectorAddDialog(showAdd: MutableState<Boolean>, scope: CoroutineScope) {
    val input = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = { showAdd.value = false },
        title = { Text("添加服务器") },
        text = {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it; error.value = null },
                placeholder = { Text("http://host:port") },
                singleLine = true,
                isError = error.value != null,
                supportingText = error.value?.let { { Text(it) } },
            )
        },
        confirmButton = {
            TextButton(onClick = {
                val normalized = ServerConfig.normalize(input.value)
                if (normalized == null) {
                    // An address that ServerConfig.normalize rejects keeps the dialog open with
                    // this error. Typing again clears it through onValueChange.
                    error.value = "地址无效"
                } else {
                    // The add runs in the selector's scope, which outlives the dialog, so closing
                    // the dialog on the next line does not cancel the write.
                    scope.launch(block = ServerSelectorAddServer(normalized))
                    showAdd.value = false
                }
            }) { Text("添加") }
        },
        dismissButton = { TextButton(onClick = { showAdd.value = false }) { Text("取消") } },
    )
}

@Composable
internal fun ServerSelectorItemText(url: String) = Text(url)

/**
 * Closes the menu at once, then stores the choice in a coroutine. The button text changes only
 * when AppGraph.servers.selected emits the new url.
 */
internal fun ServerSelectorItemClick(scope: CoroutineScope, expanded: MutableState<Boolean>, url: String) {
    expanded.value = false
    scope.launch { AppGraph.servers.select(url) }
}

@Composable
internal fun ServerSelectorItemLeadingIcon(url: String, selected: State<String>) {
    // Only the row whose url equals the current selection gets the check mark; every other row has
    // no leading icon.
    if (url == selected.value) Icon(Icons.Filled.Check, "当前")
}

@Composable
internal fun ServerSelectorAddLabel() = Text("添加服务器…")

/**
 * The menu is closed first and then the dialog flag is raised, so this action never leaves both
 * open together.
 */
internal fun ServerSelectorAddAction(expanded: MutableState<Boolean>, showAdd: MutableState<Boolean>) {
    expanded.value = false
    showAdd.value = true
}

@Composable
internal fun ServerSelectorAddLeadingIcon() = Icon(Icons.Filled.Add, null)
