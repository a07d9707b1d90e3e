/*
 * The workbench tab: the stat cards, then the to-dos, opportunities, customers and recent
 * follow-ups that CrmWorkbench carries, under pull to refresh.
 */
package com.example.crm.feature.workbench

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.ui.CrmTag
import com.example.crm.ui.EmptyBox
import com.example.crm.ui.StateContent
import com.example.crm.ui.PageHeader
import com.example.crm.ui.formatMoney
import com.example.crm.ui.formatTime
import com.example.crm.ui.levelLabel
import com.example.crm.ui.stageLabel
import com.example.crm.ui.typeLabel

/**
 * refreshing is a flow of its own rather than part of state. This lets the pull indicator show
 * while StateContent keeps drawing whatever state holds.
 */
@Composable
fun WorkbenchScreen(vm: WorkbenchViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    val refreshing by vm.refreshing.collectAsState()
    // Keyed on Unit, so load() runs with no argument each time the screen enters composition, for
    // example on returning to the tab. A pull instead calls load(true).
    LaunchedEffect(Unit) { vm.load() }
    Column(Modifier.fillMaxSize()) {
        PageHeader("工作台", "今日概览")
        // PullToRefreshBox wraps StateContent, so a pull also works in the loading and error
        // states and offers a retry after a failure.
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = { vm.load(true) }, modifier = Modifier.fillMaxSize()) {
            StateContent(state) { w ->
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // WorkbenchStatsItem wraps the loaded workbench, and its Content is drawn in
                    // that receiver scope as the first row.
                    item { with(WorkbenchStatsItem(w)) { Content() } }
                    // Each section renders one row per to-do, opportunity, customer or follow-up;
                    // the column shows these four lists in this order.
                    section("待办跟进", w.todos) { t ->
                        ListItem(
                            headlineContent = { Text(t.customerName) },
                            supportingContent = { Text(t.content) },
                            trailingContent = { Text(formatTime(t.nextFollowAt)) },
                        )
                    }
                    section("进行中商机", w.opportunities) { o ->
                        ListItem(
                            headlineContent = { Text(o.name) },
                            supportingContent = { Text("${o.customerName} · ${formatMoney(o.amount)}") },
                            trailingContent = { CrmTag(stageLabel(o.stage)) },
                        )
                    }
                    section("最近客户", w.customers) { c ->
                        ListItem(headlineContent = { Text(c.name) }, trailingContent = { CrmTag(levelLabel(c.level)) })
                    }
                    section("最近跟进", w.followUps) { f ->
                        ListItem(
                            headlineContent = { Text(f.customerName) },
                            supportingContent = { Text(f.content) },
                            trailingContent = { CrmTag(typeLabel(f.type)) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Adds a title item, then a placeholder item only when rows is empty, then one item per row. Three
 * rows produce four items; no rows produce two.
 */
private fun <T> LazyListScope.section(title: String, rows: List<T>, row: @Composable (T) -> Unit) {
    item { Text(title, style = MaterialTheme.typography.titleMedium) }
    if (rows.isEmpty()) item { EmptyBox("暂无") }
    // Rows have no key, so Compose identifies them by position within the section.
    items(rows) { row(it) }
}
