/*
 * The logged-in frame: a bottom navigation bar over Tab's entries and the chosen tab's screen.
 */
package com.example.crm.feature.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.crm.feature.customers.CustomersScreen
import com.example.crm.feature.dashboard.DashboardScreen
import com.example.crm.feature.me.MeScreen
import com.example.crm.feature.opportunities.OpportunitiesScreen
import com.example.crm.feature.workbench.WorkbenchScreen

@Composable
fun MainScaffold() {
    var tab by rememberSaveable { mutableStateOf(Tab.WORKBENCH) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                Tab.WORKBENCH -> WorkbenchScreen()
                Tab.CUSTOMERS -> CustomersScreen()
                Tab.OPPORTUNITIES -> OpportunitiesScreen()
                Tab.DASHBOARD -> DashboardScreen()
                Tab.ME -> MeScreen()
            }
        }
    }
}
