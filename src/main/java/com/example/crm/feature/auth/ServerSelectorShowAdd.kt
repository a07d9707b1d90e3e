/*
 * Creates a new Boolean Compose state set to false on every call, so each caller gets its own
 * independent flag.
 */
package com.example.crm.feature.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ServerSelectorShowAdd : Function0<MutableState<Boolean>> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
