/*
 * The shared JSON settings, the OkHttp client builder used by both client stacks of AppGraph, and
 * the mapping of any call failure to an ApiException.
 */
package com.example.crm.core.network

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import retrofit2.HttpException

/** Fields the app does not model are skipped, and a null for a non-null field takes its default. */
val appJson: Json = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
}

fun newOkHttpClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .writeTimeout(20, TimeUnit.SECONDS)

/** Cancellation is returned as it is, so a cancelled coroutine stays cancelled. */
fun Throwable.toApiException(): Throwable = when (this) {
    is ApiException, is CancellationException -> this
    is HttpException -> response()?.let { ApiException.from(it) }
        ?: ApiException(code = "http_${code()}", message = message(), httpCode = code())
    is IOException -> ApiException.network(this)
    else -> ApiException(code = "unknown", message = message ?: "数据解析失败", cause = this)
}
