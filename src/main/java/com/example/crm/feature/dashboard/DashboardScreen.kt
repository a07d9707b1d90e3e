/*
 * The dashboard tab: the stat cards and one bar per opportunity stage, sized against the largest
 * stage count.
 */
package com.example.crm.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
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
import com.example.crm.ui.PageHeader
import com.example.crm.ui.StateContent
import com.example.crm.ui.stageLabel

/**
 * Loads the dashboard figures and the stage counts, and draws them once StateContent has a loaded
 * pair.
 */
@Composable
fun DashboardScreen(vm: DashboardViewModel = viewModel()) {
    val state by vm.state.collectAsState()
    // Keyed on Unit, so load runs each time this screen enters composition, for example on
    // switching back to the tab, but not on recomposition.
    LaunchedEffect(Unit) { vm.load() }
    Column(Modifier.fillMaxSize()) {
        PageHeader("看板", "客户与商机概况")
        // The loaded value is destructured into the figures and the stage list. maxCount is the
        // largest stage count, raised to at least 1, and is 1 for an empty list, so the bar scale
        // never rests on zero. For counts 3, 6 and 0 it is 6; for all zeros it is 1.
        StateContent(state) { (dashboard, stages) ->
            val maxCount = stages.maxOfOrNull { it.count }?.coerceAtLeast(1) ?: 1
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // DashboardStatRows wraps the figures, and its Content is drawn in that receiver
                // scope as the first row.
                item { with(DashboardStatRows(dashboard)) { Content() } }
                item { Text("商机阶段", style = MaterialTheme.typography.titleMedium) }
                items(stages) { st ->
                    val label = stageLabel(st.stage)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label and count columns have fixed widths of 56 dp and 40 dp. Every
                        // bar therefore starts and ends at the same positions, and bar lengths
                        // compare directly across stages.
                        Text(label.text, Modifier.width(56.dp))
                        // The fill comes from StageProgressFraction for this stage against
                        // maxCount, and the colour from the stage's label.
                        LinearProgressIndicator(
                            progress = StageProgressFraction(st, maxCount),
                            modifier = Modifier.weight(1f).height(8.dp),
                            color = label.color,
                        )
                        Text("${st.count}", Modifier.width(40.dp), style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    }
}
