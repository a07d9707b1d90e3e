/*
 * STAND-IN: a small working replacement for the CRM REST backend that the app talks to, which
 * cannot be had here. JDK's built-in HTTP server on 127.0.0.1; in-memory users, customers,
 * contacts, opportunities and follow-ups seeded from stubs/crm-seed.json; real token issue,
 * rotation, revocation and expiry; real filtering and paging; figures computed from the data;
 * errors as { "code", "message" } with their HTTP status. Only the endpoints the app's jobs call.
 *
 * Run: CrmStub PORT [ACCESS_TTL_SECONDS] [SEED_FILE]
 */
package crmstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class CrmStub(port: Int, private val accessTtlSeconds: Long = 900, seed: File = File("stubs/crm-seed.json")) {
    private class Fail(val status: Int, val code: String, override val message: String) : Exception(message)
    private data class Access(val userId: Long, val expires: Long)

    private val data = Json.parseToJsonElement(seed.readText()).jsonObject
    private val now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)
    private val users = data.list("users")
    private val customers = data.list("customers").map { dated(it) }
    private val contacts = data.list("contacts")
    private val opportunities = data.list("opportunities").map { o ->
        dated(o).plus("customerName" to JsonPrimitive(customerName(o.num("customerId"))))
    }
    private val followUps = data.list("followUps").map { f ->
        val next = f["nextFollowInDays"]?.jsonPrimitive?.long
        dated(f).plus(
            mapOf(
                "customerName" to JsonPrimitive(customerName(f.num("customerId"))),
                "creatorName" to JsonPrimitive(userName(f.num("creatorId"))),
                "nextFollowAt" to (next?.let { JsonPrimitive(now.plusDays(it).withHour(10).withMinute(0).toString()) } ?: JsonNull),
            ),
        )
    }
    private val activeOpportunities = opportunities.filter { it.str("stage") !in setOf("WON", "LOST") }
    private val winAmount = opportunities.filter { it.str("stage") == "WON" }.sumOf { it.amount() }
    private val accessTokens = ConcurrentHashMap<String, Access>()
    private val refreshTokens = ConcurrentHashMap<String, Long>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex -> handle(ex) }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex.requestMethod, ex.requestURI.path.trimEnd('/'), query(ex.requestURI.rawQuery), ex)
        } catch (f: Fail) {
            f.status to buildJsonObject { put("code", f.code); put("message", f.message) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("code", "bad_request"); put("message", e.message ?: "bad request") }
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, ex: HttpExchange): JsonElement {
        when ("$method $path") {
            "POST /api/auth/login" -> {
                val b = body(ex)
                val user = users.firstOrNull { it.str("account") == b.str("account") && it.str("password") == b.str("password") }
                    ?: throw Fail(401, "bad_credentials", "账号或密码错误")
                return issue(user.num("id"))
            }
            "POST /api/auth/refresh" -> {
                val userId = refreshTokens.remove(body(ex).str("refreshToken"))
                    ?: throw Fail(401, "invalid_refresh_token", "登录已失效，请重新登录")
                return issue(userId)
            }
            "POST /api/auth/logout" -> {
                bearer(ex)?.let { accessTokens.remove(it) }
                runCatching { refreshTokens.remove(body(ex).str("refreshToken")) }
                return JsonObject(emptyMap())
            }
        }
        val userId = authorize(ex)
        val parts = path.removePrefix("/api/").split('/')
        return when {
            method != "GET" -> throw Fail(405, "method_not_allowed", "不支持的请求")
            path == "/api/users/me" -> users.first { it.num("id") == userId }.let { u ->
                buildJsonObject {
                    put("id", u.num("id")); put("account", u.str("account")); put("nickname", u.str("nickname"))
                    put("tenantName", u.str("tenantName")); put("gatewayRoles", u["roles"] ?: JsonArray(emptyList()))
                }
            }
            path == "/api/crm/workbench" -> workbench(userId)
            path == "/api/crm/dashboard" -> dashboard()
            path == "/api/crm/dashboard/stages" -> JsonArray(stages())
            path == "/api/crm/customers" -> page(
                customers.filter { c ->
                    matches(q["keyword"], c.str("name"), c.str("industry"), c.str("phone")) &&
                        (q["status"] == null || c.str("status") == q["status"]) &&
                        (q["level"] == null || c.str("level") == q["level"])
                }.map(::withCounts), q,
            )
            parts.size == 3 && parts[1] == "customers" -> withCounts(customer(parts[2]))
            parts.size == 4 && parts[1] == "customers" && parts[3] == "contacts" ->
                customer(parts[2]).num("id").let { id -> JsonArray(contacts.filter { it.num("customerId") == id }) }
            parts.size == 4 && parts[1] == "customers" && parts[3] == "follow-ups" ->
                customer(parts[2]).num("id").let { id ->
                    JsonArray(followUps.filter { it.num("customerId") == id }.sortedByDescending { it.str("createdAt") })
                }
            path == "/api/crm/opportunities" -> page(
                opportunities.filter { o ->
                    matches(q["keyword"], o.str("name"), o.str("customerName")) &&
                        (q["stage"] == null || o.str("stage") == q["stage"]) &&
                        (q["customerId"] == null || o.num("customerId") == q["customerId"]!!.toLong())
                }, q,
            )
            else -> throw Fail(404, "not_found", "接口不存在")
        }
    }

    private fun issue(userId: Long): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Access(userId, System.currentTimeMillis() + accessTtlSeconds * 1000)
        refreshTokens[refresh] = userId
        return buildJsonObject { put("accessToken", access); put("refreshToken", refresh) }
    }

    private fun authorize(ex: HttpExchange): Long {
        val a = bearer(ex)?.let { accessTokens[it] } ?: throw Fail(401, "unauthorized", "未登录或登录已过期")
        if (a.expires <= System.currentTimeMillis()) throw Fail(401, "token_expired", "登录已过期")
        return a.userId
    }

    private fun workbench(userId: Long): JsonObject {
        val today = now.toLocalDate()
        val todos = followUps.filter { it.nextDate() != null }.sortedBy { it.str("nextFollowAt") }.map { f ->
            val d = f.nextDate()!!
            f.plus("due" to JsonPrimitive(if (d < today) "overdue" else if (d == today) "today" else "upcoming"))
        }
        val stats = buildJsonObject {
            put("customers", customers.count { it.num("ownerId") == userId })
            put("following", customers.count { it.str("status") == "FOLLOWING" })
            put("deal", customers.count { it.str("status") == "DEAL" })
            put("weekNew", customers.count { it.createdDate() > today.minusDays(7) })
            put("oppActive", activeOpportunities.size)
            put("oppAmount", activeOpportunities.sumOf { it.amount() })
            put("winAmount", winAmount)
            put("today", todos.count { it.str("due") == "today" })
            put("overdue", todos.count { it.str("due") == "overdue" })
            put("upcoming", todos.count { it.str("due") == "upcoming" })
        }
        return buildJsonObject {
            put("stats", stats)
            put("todos", JsonArray(todos))
            put("opportunities", JsonArray(activeOpportunities.sortedByDescending { it.amount() }))
            put("customers", JsonArray(customers.sortedByDescending { it.str("createdAt") }.take(5)))
            put("followUps", JsonArray(followUps.sortedByDescending { it.str("createdAt") }.take(5)))
        }
    }

    private fun dashboard(): JsonObject = buildJsonObject {
        val monthStart = now.toLocalDate().withDayOfMonth(1)
        put("customers", buildJsonObject {
            put("total", customers.size)
            put("monthNew", customers.count { it.createdDate() >= monthStart })
            put("deal", customers.count { it.str("status") == "DEAL" })
            put("following", customers.count { it.str("status") == "FOLLOWING" })
        })
        put("opportunities", buildJsonObject {
            put("active", activeOpportunities.size)
            put("amount", opportunities.sumOf { it.amount() })
            put("winAmount", winAmount)
            put("stages", JsonArray(stages()))
        })
        put("followUps", buildJsonObject {
            put("total", followUps.size)
            put("overdue", followUps.count { f -> f.nextDate()?.let { it < now.toLocalDate() } == true })
        })
    }

    private fun stages(): List<JsonObject> = listOf("LEAD", "PROPOSAL", "NEGOTIATION", "WON", "LOST").map { s ->
        val of = opportunities.filter { it.str("stage") == s }
        buildJsonObject { put("stage", s); put("count", of.size); put("amount", of.sumOf { it.amount() }) }
    }

    private fun page(rows: List<JsonObject>, q: Map<String, String>): JsonObject {
        val page = q["page"]?.toInt()?.coerceAtLeast(1) ?: 1
        val size = q["size"]?.toInt()?.coerceIn(1, 100) ?: 20
        return buildJsonObject {
            put("list", JsonArray(rows.drop((page - 1) * size).take(size)))
            put("total", rows.size); put("page", page); put("size", size)
        }
    }

    private fun customer(id: String): JsonObject =
        customers.firstOrNull { it.num("id") == id.toLongOrNull() } ?: throw Fail(404, "customer_not_found", "客户不存在")

    private fun withCounts(c: JsonObject): JsonObject = c.plus(
        mapOf(
            "contactCount" to JsonPrimitive(contacts.count { it.num("customerId") == c.num("id") }),
            "opportunityCount" to JsonPrimitive(opportunities.count { it.num("customerId") == c.num("id") }),
            "ownerName" to JsonPrimitive(userName(c.num("ownerId"))),
        ),
    )

    private fun dated(o: JsonObject): JsonObject {
        val created = now.minusDays(o["createdDaysAgo"]?.jsonPrimitive?.long ?: 0).toString()
        return o.plus(mapOf("createdAt" to JsonPrimitive(created), "updatedAt" to JsonPrimitive(created)))
    }

    private fun customerName(id: Long) = customers.firstOrNull { it.num("id") == id }?.str("name").orEmpty()
    private fun userName(id: Long) = users.firstOrNull { it.num("id") == id }?.str("nickname").orEmpty()
    private fun matches(keyword: String?, vararg fields: String) =
        keyword.isNullOrBlank() || fields.any { it.contains(keyword, ignoreCase = true) }

    private fun body(ex: HttpExchange): JsonObject =
        Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun JsonObject.list(key: String) = this[key]!!.jsonArray.map { it.jsonObject }
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
    private fun JsonObject.num(key: String) = this[key]!!.jsonPrimitive.long
    private fun JsonObject.amount() = this["amount"]!!.jsonPrimitive.double
    private fun JsonObject.nextDate(): LocalDate? = str("nextFollowAt").takeIf { it.isNotEmpty() }?.let { LocalDateTime.parse(it).toLocalDate() }
    private fun JsonObject.createdDate(): LocalDate = LocalDateTime.parse(str("createdAt")).toLocalDate()
    private fun JsonObject.plus(pair: Pair<String, JsonElement>) = JsonObject(this + pair)
    private fun JsonObject.plus(more: Map<String, JsonElement>) = JsonObject(this + more)
}

fun main(args: Array<String>) {
    val stub = CrmStub(args[0].toInt(), args.getOrNull(1)?.toLong() ?: 900, File(args.getOrNull(2) ?: "stubs/crm-seed.json")).start()
    println("CRM stub listening on http://127.0.0.1:${stub.port}")
}
