/*
 * Holds a paged, filtered list of opportunities. Changing the keyword or the stage filter resets
 * to page one via load(true), with keyword edits debounced. loadMore advances the page and fetch
 * appends the results; page, hasMore and loadingMore are shared between these calls and the fetch
 * coroutines.
 */
package com.example.crm.feature.opportunities

import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.BaseViewModel
import com.example.crm.core.ui.UiState
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.Opportunity
import com.example.crm.data.PageResult
import com.example.crm.data.repository.CrmRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OpportunitiesViewModel : BaseViewModel() {
    private val repo: CrmRepository = AppGraph.repository
    private val _state = MutableStateFlow<UiState<PageResult<Opportunity>>>(UiState.Loading)
    val state = _state.asStateFlow()
    private val _keyword = MutableStateFlow("")
    val keyword = _keyword.asStateFlow()
    private val _stageFilter = MutableStateFlow("")
    val stageFilter = _stageFilter.asStateFlow()

    private var page = 1
    private var hasMore = true
    private val _loadingMore = MutableStateFlow(false)
    val loadingMore = _loadingMore.asStateFlow()
    private var searchJob: Job? = null
    private var fetchJob: Job? = null

    fun load(initial: Boolean = true) {
        if (initial) { page = 1; hasMore = true; _state.value = UiState.Loading }
        fetch(initial)
    }

    fun onKeywordChange(v: String) {
        _keyword.value = v
        searchJob?.cancel()
        // Each edit cancels the pending job, so only text left unchanged for 300 ms triggers a
        // reload.
        searchJob = viewModelScope.launch { delay(300); load(true) }
    }

    fun clearKeyword() { searchJob?.cancel(); _keyword.value = ""; load(true) }

    fun onStageFilter(v: String) { _stageFilter.value = v; load(true) }

    /**
     * The loadingMore check stops a second page request while one is still in flight.
     */
    fun loadMore() { if (!hasMore || _loadingMore.value) return; page++; fetch(false) }

    private fun fetch(reset: Boolean) {
        if (!reset) _loadingMore.value = true
        // A reset cancels the fetch still running for the old filter, so it cannot overwrite or
        // extend the new results.
        if (reset) fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            try {
                val r = repo.opportunities(keyword = _keyword.value, stage = _stageFilter.value, page = page, size = PAGE_SIZE)
                // There are no more pages when this page is short or the total is reached. For
                // example, page 2 with size 20 and total 45 gives 40 < 45, so more remain; page 3
                // returns 5 items, which ends paging.
                hasMore = !(r.list.size < PAGE_SIZE || r.page * r.size >= r.total)
                val s = _state.value
                if (reset || s !is UiState.Success) _state.value = UiState.Success(r)
                else _state.value = UiState.Success(s.data.copy(list = s.data.list + r.list))
            } catch (e: CancellationException) { throw e }
            catch (e: Throwable) { if (!reset) page--; if (_state.value !is UiState.Success) _state.value = UiState.Error(e.displayMessage()) }
            finally { _loadingMore.value = false }
        }
    }
    companion object { const val PAGE_SIZE = 20 }
}
