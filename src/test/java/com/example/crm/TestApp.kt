package com.example.crm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.crm.core.AppGraph
import com.example.crm.feature.auth.AuthState
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import crmstub.CrmStub
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** The stub backend for the whole test run, and a process restart of the app pointed at it. */
object TestApp {
    val stub: CrmStub by lazy { CrmStub(0, 900, File("stubs/crm-seed.json")).start() }
    val url get() = "http://127.0.0.1:${stub.port}"

    /** A stub with five copies of each customer and opportunity (25 of each), so lists have a page 2. */
    val bigStub: CrmStub by lazy {
        val seed = Json.parseToJsonElement(File("stubs/crm-seed.json").readText()).jsonObject
        fun copies(key: String) = JsonArray((0L..4L).flatMap { n ->
            seed[key]!!.jsonArray.map { JsonObject(it.jsonObject + ("id" to JsonPrimitive(it.jsonObject["id"]!!.jsonPrimitive.long + n * 1000))) }
        })
        val file = File.createTempFile("crm-seed", ".json").apply { deleteOnExit() }
        file.writeText(JsonObject(seed + mapOf("customers" to copies("customers"), "opportunities" to copies("opportunities"))).toString())
        CrmStub(0, 900, file).start()
    }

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

/** Passes requests on to [target]: those whose URI holds [slow] answer 1.5 s late, those holding [broken] get a 502. */
class Relay(private val target: String) {
    @Volatile var slow: String? = null
    @Volatile var broken: String? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex -> try { pass(ex) } catch (_: Exception) { } finally { ex.close() } }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}"

    private fun pass(ex: HttpExchange) {
        val uri = ex.requestURI.toString()
        if (broken?.let { it in uri } == true) return ex.sendResponseHeaders(502, -1)
        val conn = (URL(target + uri).openConnection() as HttpURLConnection).apply {
            requestMethod = ex.requestMethod
            ex.requestHeaders.getFirst("Authorization")?.let { setRequestProperty("Authorization", it) }
            if (requestMethod == "POST") {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { ex.requestBody.copyTo(it) }
            }
        }
        val body = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).use { it.readBytes() }
        if (slow?.let { it in uri } == true) Thread.sleep(1500)
        ex.sendResponseHeaders(conn.responseCode, body.size.toLong())
        ex.responseBody.write(body)
    }
}
