/*
 * Rewrites every outgoing request onto a base address read at call time, so a changed base applies
 * to later requests without rebuilding the client.
 */
package com.example.crm.core.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Redirects requests to the *current* base URL.
 *
 * Each request's scheme/host/port is rewritten to whatever [currentBase] returns at the time the
 * request is made.
 */
class BaseUrlInterceptor(
    private val currentBase: () -> String?,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A null or unparseable base leaves the request untouched.
        val rewritten = rewrite(request.url, currentBase()) ?: return chain.proceed(request)
        return chain.proceed(request.newBuilder().url(rewritten).build())
    }

    companion object {
        /**
         * Returns [url] rewritten onto [base]'s scheme/host/port, or null to proceed with the
         * original request unchanged (unparseable or absent base).
         */
        fun rewrite(url: HttpUrl, base: String?): HttpUrl? {
            // Only the base's scheme, host and port are copied, and any path in the base is
            // ignored, so the request keeps its own path and query.
            val target = base?.toHttpUrlOrNull() ?: return null
            // Only scheme/host/port are replaced; path segments and query are kept as-is.
            return url.newBuilder()
                .scheme(target.scheme)
                .host(target.host)
                .port(target.port)
                .build()
        }
    }
}
