/*
 * Turns failed HTTP responses and I/O errors into one IOException subtype that carries a backend
 * code, a user-facing message and the HTTP status. from() prefers the decoded error body, while
 * network() wraps transport failures and leaves the status at 0.
 */
package com.example.crm.core.network

import com.example.crm.data.ApiErrorBody
import java.io.IOException
import java.net.HttpURLConnection
import retrofit2.Response

/** Unwrapped API error. [code] is the backend error code; [httpCode] the HTTP status. */
class ApiException(
    val code: String,
    override val message: String,
    val httpCode: Int = 0,
    cause: Throwable? = null,
) : IOException(message, cause) {

    /**
     * True only for status 401, so errors from network() never count as auth failures.
     */
    fun isAuthFailure(): Boolean = httpCode == HttpURLConnection.HTTP_UNAUTHORIZED

    companion object {
        /** Parse a backend ApiError envelope; fall back to the HTTP status on malformed bodies. */
        fun from(response: Response<*>): ApiException {
            val http = response.code()
            val raw = runCatching { response.errorBody()?.string() }.getOrNull()
            if (!raw.isNullOrBlank()) {
                runCatching {
                    val body = appJson.decodeFromString(ApiErrorBody.serializer(), raw)
                    // A decoded body with a blank message falls through to the status-based
                    // fallback, and so does any decode failure swallowed by runCatching.
                    if (body.message.isNotBlank()) {
                        return ApiException(code = body.code, message = body.message, httpCode = http)
                    }
                }
            }
            return ApiException(
                code = "http_$http",
                message = "服务返回异常（$http）",
                httpCode = http,
            )
        }

        fun network(e: IOException): ApiException =
            ApiException(code = "network", message = e.message?.takeIf { it.isNotBlank() } ?: "网络连接失败", cause = e)
    }
}
