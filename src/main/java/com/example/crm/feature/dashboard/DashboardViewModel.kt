/*
 * Loads the dashboard once into a state flow. load fetches the summary and then the stage counts,
 * and publishes both as one pair, or an error message if the summary call fails.
 */
package com.example.crm.feature.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.UiState
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.CrmDashboard
import com.example.crm.data.StageCount
import com.example.crm.data.repository.CrmRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DashboardViewModel : ViewModel() {
    private val repo: CrmRepository = AppGraph.repository
    private val _state = MutableStateFlow<UiState<Pair<CrmDashboard, List<StageCount>>>>(UiState.Loading)
    val state = _state.asStateFlow()

    fun load() {
        // Once data is shown, later calls do nothing; from Loading or Error a new fetch starts.
        if (_state.value is UiState.Success) return
        viewModelScope.launch {
            try {
                val d = repo.dashboard()
                // Stage counts are optional: if that call fails the list is empty and the summary
                // still shows.
                val stages = runCatching { repo.dashboardStages() }.getOrDefault(emptyList())
                _state.value = UiState.Success(d to stages)
            } catch (e: CancellationException) {
                // 协程取消不是错误，继续向上传播，避免显示为错误态。
                throw e
            } catch (e: Throwable) {
                _state.value = UiState.Error(e.displayMessage())
            }
        }
    }
}
