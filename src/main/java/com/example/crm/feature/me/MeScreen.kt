/*
 * Shows the "me" page: a header and a scrolling list built from the profile in the shared
 * AuthState flow, plus a logout confirmation dialog. The screen owns a single flag and hands it to
 * the settings item, which can raise it to open the dialog. While the flag is true the dialog
 * shows, and every way of closing it clears the flag. Only the confirm button also calls logout on
 * the AuthViewModel.
 */
package com.example.crm.feature.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.crm.feature.auth.AuthState
import com.example.crm.feature.auth.AuthViewModel
import com.example.crm.ui.PageHeader
import com.example.crm.ui.theme.BrandRose

@Composable
fun MeScreen(authVm: AuthViewModel = viewModel()) {
    // Collecting the flow recomposes the screen whenever the profile changes, and profile may be
    // null.
    val profile by AuthState.profile.collectAsState()
    // remember keeps the flag across recompositions but not across configuration changes, so an
    // open dialog closes on rotation.
    val confirmLogoutState = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null or blank nickname falls back to the fixed title "我的", and a blank account gives a
        // null subtitle.
        PageHeader(
            title = profile?.nickname?.takeIf { it.isNotBlank() } ?: "我的",
            subtitle = profile?.account?.takeIf { it.isNotBlank() }
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item { profileHeader(profile = profile) }
            item { accountInfo(profile = profile) }
            item { divider() }
            // The state object itself is passed, not its value, so settings can set it to true.
            item { settings(confirmLogoutState = confirmLogoutState) }
            item { footer() }
        }
    }

    // The dialog sits outside the Column and appears only while the flag is true.
    if (confirmLogoutState.value) {
        // Confirm clears the flag before calling logout(), while dismissing or cancelling only
        // clears it.
        AlertDialog(
            onDismissRequest = { confirmLogoutState.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmLogoutState.value = false
                        authVm.logout()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BrandRose)
                ) {
                    logoutText()
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { confirmLogoutState.value = false }) {
                    cancelText()
                }
            },
            title = { confirmTitle() },
            text = { confirmMessage() },
            shape = RoundedCornerShape(18.dp)
        )
    }
}
