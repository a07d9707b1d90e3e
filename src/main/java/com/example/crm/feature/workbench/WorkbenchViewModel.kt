/*
 * Fetches the workbench once from the repository and exposes it as a UiState flow, plus a separate
 * refreshing flag for forced reloads. load returns early when data is already loaded (unless
 * forced) or a request is running. A failed fetch becomes Error only if no earlier Success exists,
 * so a failed forced refresh keeps the old data.
 */
package com.example.crm.feature.workbench

import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.BaseViewModel
import com.example.crm.core.ui.UiState
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.CrmWorkbench
import com.example.crm.data.repository.CrmRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 工作台 ViewModel。refreshing/inFlight 用 try/finally 成对归零，任何异常都不会卡死"刷新中"。
 */
class WorkbenchViewModel : BaseViewModel() {
    private val repo: CrmRepository = AppGraph.repository
    private val _state = MutableStateFlow<UiState<CrmWorkbench>>(UiState.Loading)
    val state: StateFlow<UiState<CrmWorkbench>> = _state.asStateFlow()

    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    @Volatile
    private var inFlight = false

    /**
     * 加载工作台；[force] 为 true 时视为主动刷新；拉取失败时不把已有数据盖成 Error。
     */
    fun load(force: Boolean = false) {
        // 已有数据且非主动刷新，重进工作台不重复拉取
        if (_state.value is UiState.Success && !force) return
        if (inFlight) return
        inFlight = true
        // Only a forced load shows refreshing; the first load is shown through Loading instead.
        _refreshing.value = force
        viewModelScope.launch {
            try {
                val data = repo.workbench()
                _state.value = UiState.Success(data)
            } catch (ce: CancellationException) {
                throw ce // 协程取消不吞掉，让结构化并发正常传递
            } catch (t: Throwable) {
                if (_state.value !is UiState.Success) {
                    _state.value = UiState.Error(t.displayMessage())
                }
                // 已有数据时静默失败，保留已有数据不显示错误页
            } finally {
                // Clearing inFlight here, even after failure or cancellation, lets a later load
                // run.
                inFlight = false
                _refreshing.value = false
            }
        }
    }
}
