package com.example.crm.feature.auth

/** 登录表单状态。 */
data class LoginForm(
    val account: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val accountError: String? = null,
    val passwordError: String? = null,
    val globalError: String? = null,
)
