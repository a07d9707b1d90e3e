package com.example.crm.core.ui

/** The state of a screen's data: loading, shown, or failed with a message for the user. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
