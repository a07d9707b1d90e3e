/*
 * The whole UI: the app theme around the navigation host, kept clear of the system bars.
 */
package com.example.crm

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.crm.nav.CrmNavHost
import com.example.crm.ui.theme.CrmTheme

@Composable
fun AppRoot() {
    CrmTheme {
        Surface(Modifier.fillMaxSize().systemBarsPadding(), color = MaterialTheme.colorScheme.background) {
            CrmNavHost()
        }
    }
}
