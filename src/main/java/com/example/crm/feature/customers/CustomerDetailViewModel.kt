/*
 * Loads the data for one customer's detail screen. load shows Loading, fetches the customer, and
 * only after that succeeds fetches its contacts and follow-ups, each into its own StateFlow. Only
 * a failed customer fetch turns customer into Error; each list falls back to empty if its own
 * fetch fails.
 */
package com.example.crm.feature.customers

import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.BaseViewModel
import com.example.crm.core.ui.UiState
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.Contact
import com.example.crm.data.Customer
import com.example.crm.data.FollowUp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CustomerDetailViewModel : BaseViewModel() {
    private val repo = AppGraph.repository
    private val _customer = MutableStateFlow<UiState<Customer>>(UiState.Loading)
    val customer: StateFlow<UiState<Customer>> = _customer.asStateFlow()
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()
    private val _followUps = MutableStateFlow<List<FollowUp>>(emptyList())
    val followUps: StateFlow<List<FollowUp>> = _followUps.asStateFlow()
    private var customerId = 0L
    private var loadJob: Job? = null

    /**
     * Each call cancels the previous load and starts a new coroutine, and the three repository
     * calls run one after another inside it.
     */
    fun load(id: Long) {
        customerId = id
        _customer.value = UiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                _customer.value = UiState.Success(repo.customer(id))
                // 联系人与跟进记录独立加载，失败不阻塞客户主信息展示
                _contacts.value = runCatching { repo.contacts(id) }.getOrDefault(emptyList())
                _followUps.value = runCatching { repo.followUps(id) }.getOrDefault(emptyList())
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can stop this coroutine instead of having
                // it shown as an Error.
                throw e
            } catch (e: Throwable) {
                _customer.value = UiState.Error(e.displayMessage())
            }
        }
    }
}
