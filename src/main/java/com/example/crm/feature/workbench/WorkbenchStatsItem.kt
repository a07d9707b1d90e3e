/*
 * Renders the workbench summary as one lazy-list item, laying out the stats of a single
 * CrmWorkbench as two rows of two StatCard tiles.
 */
package com.example.crm.feature.workbench

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.crm.data.CrmWorkbench
import com.example.crm.ui.StatCard
import com.example.crm.ui.formatMoney
import com.example.crm.ui.theme.BrandAmber
import com.example.crm.ui.theme.BrandEmerald
import com.example.crm.ui.theme.BrandRose
import com.example.crm.ui.theme.BrandSky

/**
 * The data is a read-only property set at construction, so showing newer stats means building a
 * new item.
 */
internal class WorkbenchStatsItem(
    val data: CrmWorkbench,
) {
    /** Four-up stat grid: customers · due today · overdue · open pipeline value. */
    @Composable
    fun LazyItemScope.Content() {
        // The same 14.dp gap is used between rows and between cards, which keeps the grid spacing
        // even.
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Each card has weight 1f, so the two cards split the row's width equally after the
            // gap, and Alignment.Top lines up their tops when their heights differ.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                StatCard(Icons.Filled.Groups, BrandSky, data.stats.customers.toString(), "我的客户", Modifier.weight(1f))
                StatCard(Icons.Filled.EventAvailable, BrandEmerald, data.stats.today.toString(), "今日待跟进", Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                StatCard(Icons.Filled.History, BrandAmber, data.stats.overdue.toString(), "已逾期", Modifier.weight(1f))
                // Only this tile formats its value with formatMoney; the three count tiles show
                // their values with plain toString.
                StatCard(Icons.Filled.Payments, BrandRose, formatMoney(data.stats.oppAmount), "进行中商机额", Modifier.weight(1f))
            }
        }
    }
}
