/*
 * Sends each request with the stored access token as a Bearer header. When a non-auth endpoint
 * answers 401, it gets a new token under a mutex and replays the request once with that token. The
 * token that was actually sent is passed into the locked step, so the caller can tell whether
 * another thread already rotated it.
 */
package com.example.crm.core.network

import com.example.crm.core.store.SessionStore
import java.net.HttpURLConnection
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Attaches the current access token to every request and, on a 401, transparently rotates the
 * refresh token and retries the request once.
 *
 * Concurrent 401s are coalesced by a shared [Mutex]: the first caller performs the refresh and
 * subsequent waiters reuse the freshly-issued access token instead of each rotating the token.
 */
class AuthInterceptor(
    private val session: SessionStore,
    private val refresher: TokenRefresher,
) : Interceptor {

    @Volatile
    private var lastRefreshed: String? = null

    private val mutex = Mutex()

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestPath = original.url.encodedPath
        val sentToken = session.accessNow()
        val authenticated =
            if (sentToken.isNullOrBlank()) original
            else original.newBuilder().header(AUTHORIZATION, "Bearer $sentToken").build()
        val first = chain.proceed(authenticated)

        // Auth endpoints are exempt, so a 401 from login or refresh itself is returned as is
        // rather than starting another refresh.
        if (first.code != HttpURLConnection.HTTP_UNAUTHORIZED || isAuthPath(requestPath)) {
            return first
        }

        // Expired / invalid access token: rotate once, then retry the original request.
        val newAccess = runBlocking { refreshTokenLocked(sentToken) } ?: return first
        // The failed response is closed before the retry so that its body and connection are
        // released.
        first.close()
        return chain.proceed(authenticated.newBuilder().header(AUTHORIZATION, "Bearer $newAccess").build())
    }

    /** Returns a fresh access token, refreshing only if no one else already rotated it. */
    private suspend fun refreshTokenLocked(sentToken: String?): String? = mutex.withLock {
        // If the stored token already differs from the one sent, for example because a waiter sent
        // A while the lock holder stored B, then B is reused and refresh is not called.
        session.accessNow()?.takeIf { it != sentToken }
            ?: refresher.refresh()?.also { lastRefreshed = it }
    }

    companion object {
        const val AUTHORIZATION = "Authorization"

        fun isAuthPath(path: String): Boolean =
            path.contains("/auth/login") ||
                path.contains("/auth/refresh") ||
                path.contains("/auth/logout") ||
                path.contains("/auth/register")
    }
}
