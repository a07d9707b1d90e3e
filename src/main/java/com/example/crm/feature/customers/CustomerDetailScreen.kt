/*
 * One customer's page, opened from its card: the customer, its contacts and its follow-ups, with a
 * back action to the list.
 */
package com.example.crm.feature.customers

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.ui.CrmTag
import com.example.crm.ui.EmptyBox
import com.example.crm.ui.StateContent
import com.example.crm.ui.formatDateTime
import com.example.crm.ui.levelLabel
import com.example.crm.ui.statusLabel
import com.example.crm.ui.typeLabel

/**
 * Collects three flows from the view model: the customer as a UiState, and the contacts and
 * follow-ups as plain lists. The lists are drawn only inside the customer's success content.
 */
@Composable
fun CustomerDetailScreen(id: Long, onBack: () -> Unit, vm: CustomerDetailViewModel = viewModel()) {
    val customer by vm.customer.collectAsState()
    val contacts by vm.contacts.collectAsState()
    val followUps by vm.followUps.collectAsState()
    // Keyed on id, so load runs on the first composition and again only when a different id is
    // passed, not on every recomposition.
    LaunchedEffect(id) { vm.load(id) }
    // The system back gesture calls the same onBack as the arrow button, so both leave the page
    // the same way.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            Text("客户详情", style = MaterialTheme.typography.titleLarge)
        }
        // While the customer is loading or has failed, StateContent shows the spinner or the error
        // in place of the whole list. This happens even if contacts or follow-ups have already
        // arrived.
        StateContent(customer) { c ->
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // weight(1f) gives the name the width left over, which keeps the status
                        // and level tags at the right end.
                        Text(c.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        CrmTag(statusLabel(c.status))
                        CrmTag(levelLabel(c.level))
                    }
                }
                item {
                    // Blank fields are dropped before joining. For example, a customer with only
                    // an industry and a phone gets those two lines plus the owner line. The owner
                    // entry always carries its prefix, so it is never blank and always shows, even
                    // with an empty ownerName.
                    Text(
                        listOf(c.industry, c.phone, c.email, c.address, "负责人 ${c.ownerName}")
                            .filter { it.isNotBlank() }.joinToString("\n"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                item { Text("联系人", style = MaterialTheme.typography.titleSmall) }
                // An empty list gets one placeholder row; items on the next line then adds
                // nothing.
                if (contacts.isEmpty()) item { EmptyBox("暂无联系人") }
                // Rows have no key, so each contact is identified by its position in the list.
                items(contacts) { ct ->
                    ListItem(headlineContent = { Text(ct.name) }, supportingContent = { Text("${ct.position} ${ct.phone}") })
                }
                item { Text("跟进记录", style = MaterialTheme.typography.titleSmall) }
                if (followUps.isEmpty()) item { EmptyBox("暂无跟进记录") }
                // Each follow-up row shows its content, its creator with the formatted creation
                // time, and its type as a tag at the end.
                items(followUps) { f ->
                    ListItem(
                        headlineContent = { Text(f.content) },
                        supportingContent = { Text("${f.creatorName} · ${formatDateTime(f.createdAt)}") },
                        trailingContent = { CrmTag(typeLabel(f.type)) },
                    )
                }
            }
        }
    }
}
