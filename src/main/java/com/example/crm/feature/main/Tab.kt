/*
 * Defines the fixed set of main tabs, each pairing a user-visible Chinese label with its Material
 * icon.
 */
package com.example.crm.feature.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries are declared in the order WORKBENCH, CUSTOMERS, OPPORTUNITIES, DASHBOARD, ME, which is
 * the order entries and ordinal return.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    WORKBENCH("工作台", Icons.AutoMirrored.Filled.TrendingUp),
    CUSTOMERS("客户", Icons.Filled.Groups),
    OPPORTUNITIES("商机", Icons.Filled.Business),
    DASHBOARD("看板", Icons.Filled.BarChart),
    ME("我的", Icons.Filled.Person),
}
