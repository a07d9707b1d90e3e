package com.example.crm.data

import kotlinx.serialization.Serializable

/// 工作台数据：一个统计对象和 4 个列表。
@Serializable
data class CrmWorkbench(
    val stats: WorkbenchStats = WorkbenchStats(),
    val todos: List<TodoItem> = emptyList(),
    val opportunities: List<OppBrief> = emptyList(),
    val customers: List<CustomerBrief> = emptyList(),
    val followUps: List<RecentFollowUp> = emptyList(),
)
