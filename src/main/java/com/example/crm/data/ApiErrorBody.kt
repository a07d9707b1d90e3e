package com.example.crm.data

import kotlinx.serialization.Serializable

/** Error body of the form { code, message }; both fields default to empty. */
@Serializable
data class ApiErrorBody(val code: String = "", val message: String = "")
