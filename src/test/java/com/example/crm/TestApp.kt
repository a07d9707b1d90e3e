package com.example.crm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.crm.core.AppGraph
import com.example.crm.feature.auth.AuthState
import crmstub.CrmStub
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/** The stub backend for the whole test run, and a process restart of the app pointed at it. */
object TestApp {
    val stub: CrmStub by lazy { CrmStub(0, 900, File("stubs/crm-seed.json")).start() }
    val url get() = "http://127.0.0.1:${stub.port}"

    /** As a new process would: rebuilds AppGraph from the stored settings, status back to Unknown. */
    fun restart() {
        AppGraph::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(AppGraph, false)
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppGraph.init(app)
        AuthState.bind(AppGraph.session)
        @Suppress("UNCHECKED_CAST")
        val status = AuthState::class.java.getDeclaredField("_status").apply { isAccessible = true }
            .get(AuthState) as MutableStateFlow<AuthState.Status>
        status.value = AuthState.Status.Unknown
    }

    /** A fresh start on the stub server with no stored session. */
    fun freshStart() {
        runBlocking {
            AppGraph.servers.add(url)
            AppGraph.session.clear()
        }
        restart()
    }

    /** The stub's HTTP status for a refresh with [token]; a used token is rotated away. */
    fun refreshStatus(token: String): Int =
        (java.net.URL("$url/api/auth/refresh").openConnection() as java.net.HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("""{"refreshToken":"$token"}""".toByteArray()) }
            responseCode
        }

    fun loginAsAlice() = runBlocking { AppGraph.repository.login("alice", "secret1") }
}
