/*
 * Shows a read-only customer browser that switches between a list and a single customer's detail,
 * keyed by one saved id. The list screen reads four flows from CustomersViewModel: state, keyword,
 * status filter and the loading-more flag. It sends user actions back through the view model's
 * keyword, filter and load calls, so the data lives in the view model and the composables only
 * render it. A search field and status chips sit above a pull-to-refresh area, which renders the
 * loading, error, empty or filled list for the current UiState. Each row is drawn by CustomerCard,
 * and tapping one passes its id up to open the detail view.
 */
package com.example.crm.feature.customers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.core.ui.UiState
import com.example.crm.data.Customer
import com.example.crm.ui.CrmTag
import com.example.crm.ui.EmptyBox
import com.example.crm.ui.LoadingMoreItem
import com.example.crm.ui.PageHeader
import com.example.crm.ui.formatTime
import com.example.crm.ui.levelLabel
import com.example.crm.ui.statusLabel
import com.example.crm.ui.theme.BrandEmerald
import com.example.crm.ui.theme.BrandIndigo

/**
 * 客户管理：只读浏览。列表 + 搜索 + 状态筛选 + 下拉刷新 + 详情。
 */
@Composable
fun CustomersScreen() {
    // 0L means no detail is open. rememberSaveable keeps the selected id across configuration
    // changes and saved-state restore, so an open detail comes back after recreation.
    var detailId by rememberSaveable { mutableStateOf(0L) }
    if (detailId != 0L) {
        // The back callback resets the id to 0L, which recomposes into the list branch.
        CustomerDetailScreen(detailId, { detailId = 0L })
    } else {
        // The list leaves composition while a detail is shown, so returning to it runs its
        // LaunchedEffect again.
        CustomerListScreen(onOpen = { detailId = it })
    }
}

// 状态筛选：值（"" = 全部）→ 标签
private val STATUS_CHIPS = listOf(
    "" to "全部",
    "FOLLOWING" to "跟进中",
    "POTENTIAL" to "潜在",
    "DEAL" to "成交",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CustomerListScreen(onOpen: (Long) -> Unit, vm: CustomersViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    val keyword by vm.keyword.collectAsState()
    val statusFilter by vm.statusFilter.collectAsState()
    val loadingMore by vm.loadingMore.collectAsState()
    // Keyed on Unit, load() runs once each time the list enters composition: on first show and
    // after each return from a detail, but not on every recomposition. viewModel() hands back the
    // same instance from its owner's store, so earlier state survives in between.
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize()) {
        // The count is read only from a Success state. While loading or on error it falls back to
        // 0, giving "共 0 家".
        PageHeader(
            "客户",
            "共 ${(state as? UiState.Success)?.data?.total ?: 0L} 家（仅查看，新增请到管理台）",
        )

        Column(Modifier.padding(horizontal = 16.dp)) {
            // Typing only forwards the text to onKeywordChange. This screen starts no load on each
            // keystroke.
            OutlinedTextField(
                value = keyword,
                onValueChange = vm::onKeywordChange,
                placeholder = { Text("搜索客户 / 行业 / 电话") },
                singleLine = true,
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                trailingIcon = {
                    if (keyword.isNotEmpty()) {
                        // Clearing resets the keyword and then calls load(true), the same call
                        // pull-to-refresh makes. The button is gated on isNotEmpty, so it also
                        // appears when the field holds only spaces.
                        IconButton(onClick = { vm.onKeywordChange(""); vm.load(true) }) {
                            Icon(Icons.Outlined.Close, "清空")
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = BrandIndigo, cursorColor = BrandIndigo,
                ),
            )
            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip is selected when its value equals the view model's filter, so ""
                // highlights "全部". The click passes the raw value, not the label.
                STATUS_CHIPS.forEach { (value, label) ->
                    FilterChip(
                        selected = statusFilter == value,
                        onClick = { vm.onStatusFilter(value) },
                        label = { Text(label) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = BrandIndigo, selectedLabelColor = Color.White,
                        ),
                    )
                }
            }
        }

        // 下拉刷新包住列表区（搜索/筛选条不参与）。
        PullToRefreshBox(
            isRefreshing = loadingMore,
            onRefresh = { vm.load(true) },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The pull indicator above is driven by loadingMore, the same flag that adds the
            // footer row below, so both show together whenever the view model sets it.
            when (val s = state) {
                is UiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(30.dp), strokeWidth = 3.dp)
                }
                is UiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    // The error text comes straight from the Error state's message.
                    Text(s.message, style = MaterialTheme.typography.bodyMedium)
                }
                is UiState.Success -> {
                    // The empty text depends only on the keyword. A blank keyword, including one
                    // of only spaces, gives "还没有客户" even with a status filter active. The keyword
                    // "abc" gives "没有匹配「abc」的客户".
                    if (s.data.list.isEmpty()) {
                        Box(Modifier.fillMaxSize(), Alignment.Center) {
                            EmptyBox(
                                if (keyword.isBlank()) "还没有客户" else "没有匹配「$keyword」的客户",
                            )
                        }
                    } else {
                        // The 88dp bottom padding leaves empty room under the last card.
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 88.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Rows are keyed by customer id, so ids must be unique within the
                            // list, because LazyColumn rejects duplicate keys. Rows keep their
                            // identity when the list is reloaded or reordered.
                            items(s.data.list, key = { it.id }) { c ->
                                CustomerCard(c, onClick = { onOpen(c.id) })
                            }
                            // Reaching the end of the list asks for the next page.
                            item { LaunchedEffect(s.data.list.size) { vm.loadMore() } }
                            // The footer is added as one extra item after the rows, and only in
                            // the non-empty branch. An empty result never shows it.
                            if (loadingMore) {
                                item { LoadingMoreItem() }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one customer as a tappable card. The first row holds the name and two tags, the second
 * holds the optional phone and industry with the counts on the right, and the update time comes
 * last.
 */
@Composable
private fun CustomerCard(customer: Customer, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name whatever width the tags leave, clipped to one line, so
                // the tags stay pinned to the right edge.
                Text(
                    customer.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall,
                    maxLines = 1, modifier = Modifier.weight(1f),
                )
                // The status and level tags take the label helpers' output, with a 6dp gap between
                // them.
                CrmTag(statusLabel(customer.status))
                Spacer(Modifier.width(6.dp))
                CrmTag(levelLabel(customer.level))
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank phone or industry is left out. The 12dp gap follows only a phone, so an
                // industry shown alone starts at the left edge.
                if (customer.phone.isNotBlank()) {
                    Text(
                        customer.phone, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(12.dp))
                }
                if (customer.industry.isNotBlank()) {
                    Text(
                        customer.industry, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // This spacer takes the leftover width, pushing the contact and opportunity counts
                // to the right end of the row.
                Spacer(Modifier.weight(1f))
                // Both counts are shown as given, so zero values print as "联系人 0 · 商机 0".
                Text(
                    "联系人 ${customer.contactCount} · 商机 ${customer.opportunityCount}",
                    style = MaterialTheme.typography.labelSmall, color = BrandEmerald,
                )
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "更新于 ${formatTime(customer.updatedAt)}", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
