/*
 * Drives the login screen by keeping an immutable LoginForm in a state flow that each edit
 * replaces. login validates the form and calls the repository, and bootstrap checks for an
 * existing session. Results go to AuthState rather than being kept here.
 */
package com.example.crm.feature.auth

import androidx.lifecycle.viewModelScope
import com.example.crm.core.AppGraph
import com.example.crm.core.ui.BaseViewModel
import com.example.crm.core.ui.displayMessage
import com.example.crm.data.Profile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 登录页 ViewModel。
 *
 * 负责账号/密码校验与登录，以及登录态探测和登出；结果写入 [AuthState]。
 */
class AuthViewModel : BaseViewModel() {

    private val repo = AppGraph.repository

    private val _form = MutableStateFlow(LoginForm())
    val form: StateFlow<LoginForm> = _form.asStateFlow()

    /** 探测当前是否已登录，据此把 AuthState 置为 LoggedIn / LoggedOut。 */
    fun bootstrap() {
        launchSafe {
            // A failing check counts as not logged in, so startup ends in LoggedOut instead of
            // staying Unknown.
            val loggedIn = runCatching { repo.isLoggedIn() }.getOrDefault(false)
            if (!loggedIn) {
                AuthState.onLoggedOut()
                return@launchSafe
            }
            val p = runCatching { repo.me() }.getOrElse {
                // 已登录但取不到资料：用空资料，仍视为已登录。
                Profile()
            }
            AuthState.onLoggedIn(p)
        }
    }

    fun onAccount(v: String) {
        // Editing a field clears its own error and the global error, but keeps the other field's
        // error.
        _form.value = _form.value.copy(account = v, accountError = null, globalError = null)
    }

    fun onPassword(v: String) {
        _form.value = _form.value.copy(password = v, passwordError = null, globalError = null)
    }

    fun login() {
        val cur = _form.value
        // Ignores repeated taps while a request is running.
        if (cur.loading) return
        // Only the account is trimmed; the password is sent exactly as typed.
        val account = cur.account.trim()
        val password = cur.password
        var accountError: String? = null
        var passwordError: String? = null
        if (account.isEmpty()) accountError = "请输入手机号或账号"
        if (password.isEmpty()) passwordError = "请输入密码"
        if (accountError != null || passwordError != null) {
            _form.value = cur.copy(accountError = accountError, passwordError = passwordError)
            return
        }
        _form.value = cur.copy(loading = true, globalError = null)
        viewModelScope.launch {
            try {
                val p = repo.login(account, password)
                // A fresh LoginForm clears the typed password and the loading flag after success.
                _form.value = LoginForm()
                AuthState.onLoggedIn(p)
            } catch (e: CancellationException) {
                // Clears loading, then rethrows so the coroutine still ends as cancelled.
                _form.value = _form.value.copy(loading = false)
                throw e
            } catch (e: Throwable) {
                _form.value = _form.value.copy(loading = false, globalError = e.displayMessage())
            }
        }
    }

    fun logout() {
        launchSafe { repo.logout() }
        // Runs right away, without waiting for the repository logout to finish.
        AuthState.onLoggedOut()
    }
}
