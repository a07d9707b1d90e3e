/*
 * Checks the rules that the app's network and session code rests on, against the stub backend that
 * TestApp starts. It covers address normalizing and the server list, how HTTP, IO and cancellation
 * failures map to ApiException, a session clear that persists and signals logout, and the 401
 * handling in AuthInterceptor. Each test begins from TestApp.freshStart, so the stub's address is
 * the selected server and no tokens are stored. The 401 test then logs in for a real token before
 * swapping in stale ones.
 */
package com.example.crm

import com.example.crm.core.AppGraph
import com.example.crm.core.network.ApiException
import com.example.crm.core.network.AuthInterceptor
import com.example.crm.core.network.BaseUrlInterceptor
import com.example.crm.core.network.TokenRefresher
import com.example.crm.core.network.newOkHttpClientBuilder
import com.example.crm.core.network.toApiException
import com.example.crm.core.store.ServerConfig
import com.example.crm.core.store.SessionStore
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** The rules the jobs rest on: server addresses, error mapping, the session and the 401 retry. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before fun start() = TestApp.freshStart()

    @Test fun normalizeAddsSchemeAndStripsPathOrRefuses() {
        assertEquals("http://10.0.0.5:8080", ServerConfig.normalize(" 10.0.0.5:8080/api/x?y=1#z "))
        assertEquals("https://crm.example.test", ServerConfig.normalize("https://crm.example.test/"))
        assertNull(ServerConfig.normalize("   "))
        // Only http and https pass, and a scheme with no host also gives null.
        assertNull(ServerConfig.normalize("ftp://host"))
        assertNull(ServerConfig.normalize("http://"))
        // A refused address is not added: add returns null and the selection set by freshStart
        // stays as it was.
        assertNull(runBlocking { AppGraph.servers.add("http://") })
        assertEquals(TestApp.url, AppGraph.servers.selected.value)
    }

    @Test fun apiExceptionTakesServerMessageElseStatus() {
        fun error(code: Int, body: String) = ApiException.from(Response.error<Any>(code, body.toResponseBody()))
        // With a JSON body, code and message are taken from the server's own fields.
        val e = error(401, """{"code":"token_expired","message":"登录已过期"}""")
        assertEquals("token_expired" to "登录已过期", e.code to e.message)
        assertTrue(e.isAuthFailure())
        // A body that is not JSON falls back to a message built around the status, here 500.
        assertEquals("服务返回异常（500）", error(500, "<html>").message)
        // A blank server message makes the server's fields unusable, so the code becomes http_404
        // rather than the server's x.
        assertEquals("http_404", error(404, """{"code":"x","message":" "}""").code)
        // An IOException maps to code network with httpCode 0, and it does not count as an auth
        // failure.
        val network = IOException("refused").toApiException() as ApiException
        assertEquals("network" to 0, network.code to network.httpCode)
        assertFalse(network.isAuthFailure())
        assertEquals("http_503", (HttpException(Response.error<Any>(503, "".toResponseBody())).toApiException() as ApiException).code)
        // Cancellation is handed back as the very same object, not wrapped, so it stays a
        // cancellation.
        val cancel = CancellationException("stop")
        assertSame(cancel, cancel.toApiException())
    }

    @Test fun clearedSessionStaysClearedAndSignalsLogout() = runBlocking {
        var invalidated = 0
        AppGraph.session.saveTokens("a", "r")
        // The callback is set after saveTokens, so only the clear below can raise the count.
        AppGraph.session.onSessionInvalidated = { invalidated++ }
        AppGraph.session.clear()
        assertNull(AppGraph.session.accessNow())
        assertEquals(1, invalidated)
        // A second SessionStore over the same context stands for a new process: it must read the
        // cleared state from storage, not from memory.
        val reopened = SessionStore(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        assertFalse(reopened.isLoggedIn())
    }

    @Test fun concurrent401sShareOneRefreshAndRetryOnce() {
        TestApp.loginAsAlice()
        // This is Alice's real access token, which the stub accepts; the refresher hands it back
        // in place of a new one.
        val good = runBlocking { AppGraph.session.accessToken()!! }
        val refreshes = AtomicInteger()
        val refresher = object : TokenRefresher {
            override suspend fun refresh(): String {
                refreshes.incrementAndGet()
                // The 200 ms delay keeps the refresh in flight while the other two 401s arrive, so
                // they must wait for it rather than start their own.
                delay(200)
                AppGraph.session.saveTokens(good, "r")
                return good
            }
        }
        // The stub knows no token named stale, so every first attempt gets a 401.
        runBlocking { AppGraph.session.saveTokens("stale", "r") }
        val client = newOkHttpClientBuilder()
            .addInterceptor(BaseUrlInterceptor { TestApp.url })
            .addInterceptor(AuthInterceptor(AppGraph.session, refresher))
            .build()
        // The request names localhost and relies on BaseUrlInterceptor to send it to the stub.
        val request = Request.Builder().url("http://localhost/api/users/me").build()
        val pool = Executors.newFixedThreadPool(3)
        // Three calls run on three threads at once; each must end in 200 after one shared refresh.
        val codes = (1..3).map { pool.submit<Int> { client.newCall(request).execute().use { it.code } } }.map { it.get() }
        assertEquals(listOf(200, 200, 200), codes)
        assertEquals(1, refreshes.get())

        // A refresh that fails leaves the 401 as it is, without a second retry.
        val failing = object : TokenRefresher {
            override suspend fun refresh(): String? = null.also { refreshes.incrementAndGet() }
        }
        runBlocking { AppGraph.session.saveTokens("stale2", "r") }
        val once = newOkHttpClientBuilder().addInterceptor(BaseUrlInterceptor { TestApp.url })
            .addInterceptor(AuthInterceptor(AppGraph.session, failing)).build()
        // The count goes from 1 to 2: there is one refresh attempt, and then the 401 is returned
        // to the caller.
        assertEquals(401, once.newCall(request).execute().use { it.code })
        assertEquals(2, refreshes.get())
    }
}
