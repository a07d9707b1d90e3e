/*
 * A ViewModel whose launchSafe runs a block in viewModelScope and drops its failures, so a failed
 * background call cannot crash the app; cancellation still ends the block.
 */
package com.example.crm.core.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crm.core.network.ApiException
import com.example.crm.core.network.toApiException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

abstract class BaseViewModel : ViewModel() {
    protected fun launchSafe(block: suspend CoroutineScope.() -> Unit): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
        }
    }
}

/** The message to show the user: the server's or the network's message first. */
fun Throwable.displayMessage(): String = when (val e = toApiException()) {
    is ApiException -> e.message
    else -> e.message ?: "操作失败"
}
