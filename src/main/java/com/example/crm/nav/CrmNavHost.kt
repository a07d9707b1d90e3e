/*
 * Picks the top-level screen from the shared auth status. While the status is Unknown, it starts
 * bootstrap and shows a centred spinner. As the status flow changes, it switches to the login
 * screen or the main scaffold. The same AuthViewModel is passed to LoginScreen.
 */
package com.example.crm.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.feature.auth.AuthState
import com.example.crm.feature.auth.AuthViewModel
import com.example.crm.feature.auth.LoginScreen
import com.example.crm.feature.main.MainScaffold

/** 门禁：未知 → 引导启动；未登录 → 登录；已登录 → 主框架 */
@Composable
fun CrmNavHost(authVm: AuthViewModel = viewModel()) {
    val status by AuthState.status.collectAsState()
    when (status) {
        AuthState.Status.Unknown -> {
            // Unknown 时主动引导启动，期间显示转圈
            LaunchedEffect(Unit) { authVm.bootstrap() }
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(30.dp), strokeWidth = 3.dp)
            }
        }
        AuthState.Status.LoggedOut -> LoginScreen(authVm)
        AuthState.Status.LoggedIn -> MainScaffold()
    }
}
