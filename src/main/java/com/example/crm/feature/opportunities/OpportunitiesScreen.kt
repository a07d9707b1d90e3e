/*
 * Renders a read-only, searchable list of sales opportunities whose data and filter state all live
 * in OpportunitiesViewModel. The screen collects four flows from the view model: the load state,
 * the search keyword, the selected stage and a loading-more flag. It sends user input back through
 * onKeywordChange, clearKeyword and onStageFilter, and keeps no state of its own. Loading starts
 * once through load() on first composition. The load state then picks between a spinner, an error
 * message, an empty placeholder or a lazy list of OpportunityCard rows.
 */
package com.example.crm.feature.opportunities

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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.core.ui.UiState
import com.example.crm.data.Opportunity
import com.example.crm.data.PageResult
import com.example.crm.ui.CrmTag
import com.example.crm.ui.EmptyBox
import com.example.crm.ui.LoadingMoreItem
import com.example.crm.ui.PageHeader
import com.example.crm.ui.formatMoney
import com.example.crm.ui.stageLabel
import com.example.crm.ui.theme.BrandEmerald
import com.example.crm.ui.theme.BrandIndigo

// 商机只保留“查看”。

private val STAGE_CHIPS = listOf(
    "" to "全部",
    "LEAD" to "线索",
    "PROPOSAL" to "方案",
    "NEGOTIATION" to "谈判",
    "WON" to "赢单",
)

/**
 * The view model defaults to viewModel(), which returns the instance scoped to the nearest
 * ViewModelStoreOwner, so it is kept across recomposition and configuration changes.
 */
@Composable
fun OpportunitiesScreen(vm: OpportunitiesViewModel = viewModel()) {
    // Each collectAsState turns a view-model flow into Compose state, so any new emission
    // recomposes only the parts of the screen that read that value.
    val state by vm.state.collectAsState()
    val keyword by vm.keyword.collectAsState()
    val stageFilter by vm.stageFilter.collectAsState()
    val loadingMore by vm.loadingMore.collectAsState()

    // Keyed on Unit, the effect calls load() once when the screen enters composition, not on every
    // recomposition; it runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize()) {
        // The total comes only from a Success payload; during Loading or Error it falls back to 0,
        // so the header shows 0 items before the first result arrives.
        PageHeader(
            "商机",
            "共 ${(state as? UiState.Success)?.data?.total ?: 0} 条（仅查看，新增请到管理台）",
        )

        Column(Modifier.padding(horizontal = 16.dp)) {
            // The field is controlled: it shows the view model's keyword and sends each edit to
            // onKeywordChange, so typed text appears only after the keyword flow emits it.
            OutlinedTextField(
                value = keyword,
                onValueChange = vm::onKeywordChange,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                placeholder = { Text("搜索商机名 / 客户名") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                trailingIcon = {
                    if (keyword.isNotEmpty()) {
                        // The clear button is composed only while the keyword is non-empty, so
                        // clearKeyword is never offered for an empty field.
                        IconButton(onClick = vm::clearKeyword) {
                            Icon(Icons.Outlined.Close, "清空")
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = BrandIndigo,
                    cursorColor = BrandIndigo,
                ),
            )

            Row(
                Modifier.fillMaxWidth().padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip is selected by an equality test against stageFilter. The empty-string
                // entry is the all-stages chip, so a filter of "" highlights it, while a filter
                // matching no entry leaves every chip unselected.
                STAGE_CHIPS.forEach { (value, label) ->
                    FilterChip(
                        selected = stageFilter == value,
                        onClick = { vm.onStageFilter(value) },
                        label = { Text(label) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = BrandIndigo,
                            selectedLabelColor = Color.White,
                        ),
                    )
                }
            }
        }

        // Binding state to s lets the smart cast reach the branch bodies, since a delegated
        // property cannot be smart-cast.
        when (val s = state) {
            is UiState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(strokeWidth = 3.dp, modifier = Modifier.size(30.dp))
            }
            is UiState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(s.message, style = MaterialTheme.typography.bodyMedium)
            }
            is UiState.Success -> if (s.data.list.isEmpty()) {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    EmptyBox("没有符合条件的商机")
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp, top = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows are keyed by opportunity id so they keep their identity when the list
                    // is refiltered; ids must be unique within the list, because LazyColumn
                    // rejects duplicate keys.
                    items(s.data.list, key = { it.id }) { opp ->
                        OpportunityCard(opp = opp)
                    }
                    // The footer row is appended after the last card only while loadingMore is
                    // true.
                    if (loadingMore) item { LoadingMoreItem() }
                    // Reaching the end of the list asks for the next page.
                    item { LaunchedEffect(s.data.list.size) { vm.loadMore() } }
                }
            }
        }
    }
}

/**
 * Draws one opportunity as a card with three rows: name and customer beside the amount, the
 * win-rate bar, and the stage tag with the expected close date.
 */
@Composable
private fun OpportunityCard(opp: Opportunity) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the name column all the width the amount leaves over, and
                // maxLines = 1 keeps each text to a single line.
                Column(Modifier.weight(1f)) {
                    Text(
                        opp.name,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    Text(
                        opp.customerName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                Text(
                    formatMoney(opp.amount),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = BrandEmerald,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "赢率",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                // Probability is read as a percentage, so 65 fills 0.65 of the bar. The progress
                // lambda is remembered per opp and is rebuilt only when the opportunity changes.
                LinearProgressIndicator(
                    progress = remember<() -> Float>(opp) { { opp.probability.toFloat() / 100f } },
                    modifier = Modifier.weight(1f).height(6.dp),
                    color = BrandIndigo,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                // The label prints the raw probability, so a value of 65 reads "65%" next to the
                // bar.
                Text(
                    "${opp.probability}%",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CrmTag(stageLabel(opp.stage))
                Spacer(Modifier.width(8.dp))
                // A null expectedCloseDate shows the no-close-date text. Otherwise the date
                // appears after the prefix exactly as its string form prints, with no formatting
                // here.
                Text(
                    opp.expectedCloseDate?.let { "预计 $it" } ?: "未定结单日",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

