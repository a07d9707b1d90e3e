/*
 * Shows four metrics from one CrmDashboard as a two-by-two grid of StatCard tiles inside a lazy
 * list item. Content is an extension on LazyItemScope, so it can only be called from inside a lazy
 * list item block. Money values pass through formatMoney and counts through toString before
 * display.
 */
package com.example.crm.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.crm.data.CrmDashboard
import com.example.crm.ui.StatCard
import com.example.crm.ui.formatMoney
import com.example.crm.ui.theme.BrandEmerald
import com.example.crm.ui.theme.BrandRose
import com.example.crm.ui.theme.BrandSky

/**
 * Holds the dashboard snapshot; the cards show its values as they stand when Content composes.
 */
internal class DashboardStatRows(
    private val dashboard: CrmDashboard
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Both rows use the same 14 dp gap as the column, so spacing in the grid is equal
            // across and down, and top alignment keeps cards of different heights level at their
            // tops.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) on both cards of a row gives each one half of the width left after
                // the gap.
                StatCard(
                    icon = Icons.Filled.Payments,
                    accent = BrandEmerald,
                    value = formatMoney(dashboard.opportunities.amount),
                    label = "商机总额",
                    modifier = Modifier.weight(1f)
                )
                StatCard(
                    icon = Icons.Filled.AssignmentTurnedIn,
                    accent = BrandSky,
                    value = dashboard.opportunities.active.toString(),
                    label = "进行中",
                    modifier = Modifier.weight(1f)
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                StatCard(
                    icon = Icons.Filled.TrendingUp,
                    accent = Color(0xFF14B8A6),
                    value = formatMoney(dashboard.opportunities.winAmount),
                    label = "赢单金额",
                    modifier = Modifier.weight(1f)
                )
                // This card is the only one in the grid that reads from followUps; the other three
                // read from opportunities.
                StatCard(
                    icon = Icons.Filled.History,
                    accent = BrandRose,
                    value = dashboard.followUps.overdue.toString(),
                    label = "逾期跟进",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
