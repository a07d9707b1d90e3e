/*
 * The logged-in frame: a bottom navigation bar over Tab's entries and the chosen tab's screen.
 * The tab screens take their view models from the frame's own store, so switching tabs keeps
 * their data while each login starts them afresh; the Me tab keeps the activity's AuthViewModel,
 * so its logout outlives the frame.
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.feature.auth.AuthViewModel
import com.example.crm.feature.customers.CustomersScreen
import com.example.crm.feature.dashboard.DashboardScreen
import com.example.crm.feature.me.MeScreen
import com.example.crm.feature.opportunities.OpportunitiesScreen
import com.example.crm.feature.workbench.WorkbenchScreen

/** Held by the activity so that it outlives a rotation; its store is cleared when the frame leaves. */
internal class FrameStore : ViewModel(), ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()
    override fun onCleared() = viewModelStore.clear()
}

@Composable
fun MainScaffold() {
    var tab by rememberSaveable { mutableStateOf(Tab.WORKBENCH) }
    val authVm: AuthViewModel = viewModel()
    val frame: FrameStore = viewModel()
    val activity = LocalContext.current as? android.app.Activity
    DisposableEffect(frame) {
        onDispose { if (activity?.isChangingConfigurations != true) frame.viewModelStore.clear() }
    }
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
            CompositionLocalProvider(LocalViewModelStoreOwner provides frame) {
                when (tab) {
                    Tab.WORKBENCH -> WorkbenchScreen()
                    Tab.CUSTOMERS -> CustomersScreen()
                    Tab.OPPORTUNITIES -> OpportunitiesScreen()
                    Tab.DASHBOARD -> DashboardScreen()
                    Tab.ME -> MeScreen(authVm)
                }
            }
        }
    }
}
