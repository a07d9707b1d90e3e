/*
 * Holds the process-wide login status and the current profile as two read-only state flows that
 * only onLoggedIn and onLoggedOut write. bind lets a session store trigger the same logout path.
 */
package com.example.crm.feature.auth

import com.example.crm.core.store.SessionStore
import com.example.crm.data.Profile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 进程级的鉴权状态源：保存登录状态与当前登录用户。
 *
 * 会话失效时通过 [bind] 注册的回调触发全局登出。
 */
object AuthState {

    sealed interface Status {
        data object Unknown : Status
        data object LoggedIn : Status
        data object LoggedOut : Status
    }

    /**
     * Starts as Unknown, so observers can tell "not checked yet" apart from LoggedOut.
     */
    private val _status = MutableStateFlow<Status>(Status.Unknown)
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _profile = MutableStateFlow<Profile?>(null)

    /** 当前登录用户；未登录时为 null。 */
    val profile: StateFlow<Profile?> = _profile.asStateFlow()

    /** 注册"会话失效"回调 —— 会话失效时直接登出。 */
    fun bind(session: SessionStore) {
        session.onSessionInvalidated = { onLoggedOut() }
    }

    fun onLoggedIn(p: Profile) {
        // The profile is set before the status, so code reacting to LoggedIn already reads the new
        // profile.
        _profile.value = p
        _status.value = Status.LoggedIn
    }

    fun onLoggedOut() {
        _profile.value = null
        _status.value = Status.LoggedOut
    }
}
