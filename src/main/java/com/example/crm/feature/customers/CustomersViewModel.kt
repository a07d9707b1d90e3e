/*
 * Drives a paged customer list filtered by keyword, status and level. Filter changes reset to page
 * 1 and refetch, while keyword edits wait for a 300 ms pause first. loadMore advances page, and
 * fetch then appends that page to the current Success data. page, hasMore and loadingMore are
 * shared by these paths and decide when another page may be requested.
 */
package com.example.crm.feature.customers

import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.BaseViewModel
import com.example.crm.core.ui.UiState
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.Customer
import com.example.crm.data.PageResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CustomersViewModel : BaseViewModel() {
    private val repo = AppGraph.repository

    companion object { const val PAGE_SIZE = 20 }

    private val _state = MutableStateFlow<UiState<PageResult<Customer>>>(UiState.Loading)
    val state: StateFlow<UiState<PageResult<Customer>>> = _state.asStateFlow()

    private val _keyword = MutableStateFlow("")
    val keyword: StateFlow<String> = _keyword.asStateFlow()
    private val _statusFilter = MutableStateFlow("")
    val statusFilter: StateFlow<String> = _statusFilter.asStateFlow()
    private val _levelFilter = MutableStateFlow("")
    val levelFilter: StateFlow<String> = _levelFilter.asStateFlow()

    private var page = 1
    private var hasMore = true
    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()
    private var searchJob: Job? = null
    private var fetchJob: Job? = null

    fun load(initial: Boolean = true) {
        // A fresh query restarts at page 1 and shows Loading, so fetch will replace the list
        // rather than append to it.
        if (initial) { page = 1; hasMore = true; _state.value = UiState.Loading }
        fetch(initial)
    }

    fun onKeywordChange(v: String) {
        _keyword.value = v
        // Cancelling the pending job restarts the 300 ms wait on each edit, so only the last edit
        // in that window triggers a load.
        searchJob?.cancel()
        searchJob = viewModelScope.launch { delay(300); load(true) }
    }

    fun clearKeyword() {
        _keyword.value = ""
        load(true)
    }

    fun onStatusFilter(v: String) { _statusFilter.value = v; load(true) }
    fun onLevelFilter(v: String) { _levelFilter.value = v; load(true) }

    fun loadMore() {
        // Returns early once the last page is reached or while a page request is still running, so
        // page is not advanced twice.
        if (!hasMore || _loadingMore.value) return
        page++
        fetch(false)
    }

    private fun fetch(reset: Boolean) {
        if (!reset) _loadingMore.value = true
        // A reset cancels the request still running for the old query, so its late answer cannot
        // replace or extend the new list.
        if (reset) fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            try {
                val result = repo.customers(_keyword.value, _statusFilter.value, _levelFilter.value, page, PAGE_SIZE)
                // 根据本页条数与 total/size 推算是否还有更多页
                hasMore = result.list.size >= PAGE_SIZE && result.page * result.size < result.total
                val prev = (_state.value as? UiState.Success)?.data
                _state.value = if (reset || prev == null) UiState.Success(result)
                    else UiState.Success(prev.copy(list = prev.list + result.list))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failure while rows are already shown keeps the list in place instead of
                // replacing it with an error; a failed next page is asked for again next time.
                if (!reset) page--
                if (_state.value !is UiState.Success) _state.value = UiState.Error(e.displayMessage())
            } finally {
                _loadingMore.value = false
            }
        }
    }
}
