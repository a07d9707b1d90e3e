/*
 * Builds the process-wide object graph once: session and server stores, then two OkHttp/Retrofit
 * stacks that share one host-rewriting interceptor and one JSON converter. The plain stack serves
 * token refresh, and the authorized stack adds AuthInterceptor, which calls back into that
 * refresher. CrmRepository receives both APIs. Every public lateinit property is usable only after
 * init has completed.
 */
package com.example.crm.core

import android.content.Context
import com.example.crm.core.network.AuthInterceptor
import com.example.crm.core.network.BaseUrlInterceptor
import com.example.crm.core.network.TokenRefresher
import com.example.crm.core.network.appJson
import com.example.crm.core.network.newOkHttpClientBuilder
import com.example.crm.core.store.ServerConfig
import com.example.crm.core.store.SessionStore
import com.example.crm.data.ApiService
import com.example.crm.data.RefreshRequest
import com.example.crm.data.repository.CrmRepository
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Простой ручной DI (без Hilt).
 *
 * Граф стабилен и не пересобирает Retrofit при смене сервера:
 * Retrofit создаётся один раз, а переключение base-URL всегда идёт через
 * [BaseUrlInterceptor] с живой ссылкой [ServerConfig.selected].
 * `api`/`repository` не пересоздаются.
 */
object AppGraph {
    /** Заглушка-фолбэк; реальный хост всегда переписывает interceptor. */
    const val REST_BASE = "http://localhost/"

    /** Хранилище сессии (токены). */
    lateinit var session: SessionStore
        private set

    /** Реестр серверов и текущий выбор. */
    lateinit var servers: ServerConfig
        private set

    /** CRUD API с авторизацией. */
    lateinit var api: ApiService
        private set

    /**
     * Assigned only inside init; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var repository: CrmRepository
        private set

    /**
     * Volatile so the unlocked check in init sees a true written by another thread.
     */
    @Volatile
    private var initialized = false

    private lateinit var appContext: Context

    /** Текущий base-URL REST. */
    val apiBaseUrl: String get() = servers.selected.value

    fun init(context: Context) {
        // Double-checked locking: the fast path skips the lock once built, and the repeat check
        // inside stops a waiting thread from building a second graph.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // Only the application context is kept, so no Activity passed in is held by this
            // singleton.
            val ctx = context.applicationContext
            appContext = ctx
            session = SessionStore(ctx)
            // Реестр серверов и единственный источник истины для URL.
            servers = ServerConfig(ctx)
            servers.loadNow() // синхронно поднимаем сохранённый выбор

            // Interceptor читает ЖИВОЙ выбор из ServerConfig — смена сервера
            // подхватывается новыми запросами без единой пересборки клиента.
            val rewriteBase = BaseUrlInterceptor { servers.selected.value }
            // The same converter serves both Retrofit instances, so both stacks encode JSON
            // identically.
            val contentType = "application/json".toMediaType()
            val converter = appJson.asConverterFactory(contentType)

            // Чистый клиент (только rewrite) — для refresh, чтобы hook не вызвал
            // рекурсию. Создаётся ОДИН раз; хост всё равно переписан interceptor'ом.
            val cleanClient = newOkHttpClientBuilder()
                .addInterceptor(rewriteBase)
                .build()
            val cleanRetrofit = Retrofit.Builder()
                .baseUrl(REST_BASE)
                .client(cleanClient)
                .addConverterFactory(converter)
                .build()
            // cleanApi is captured by the refresher and also handed to CrmRepository.
            val cleanApi = cleanRetrofit.create(ApiService::class.java)

            // Returns the new access token, or null. A null or blank stored refresh token gives
            // null with no network call and no session clear; any exception from the read or the
            // call clears the session.
            val refresher = object : TokenRefresher {
                override suspend fun refresh(): String? =
                    runCatching {
                        val refreshTk = session.refreshToken()
                        if (refreshTk.isNullOrBlank()) {
                            null
                        } else {
                            val tokens = cleanApi.refresh(RefreshRequest(refreshTk))
                            session.saveTokens(tokens.accessToken, tokens.refreshToken)
                            tokens.accessToken
                        }
                    }.getOrElse {
                        session.clear() // refresh не удался — сбрасываем сессию
                        null
                    }
            }

            // Основной (авторизованный) клиент: rewrite + auth. Тоже создаётся ОДИН раз.
            val authClient = newOkHttpClientBuilder()
                .addInterceptor(rewriteBase)
                .addInterceptor(AuthInterceptor(session, refresher))
                .build()
            // Interceptors on authClient run in insertion order, so the host is rewritten before
            // AuthInterceptor handles the request.
            val retrofit = Retrofit.Builder()
                .baseUrl(REST_BASE)
                .client(authClient)
                .addConverterFactory(converter)
                .build()

            api = retrofit.create(ApiService::class.java)
            repository = CrmRepository(api, session, cleanApi)
            // Set last inside the lock, so the fast path returns only after every property above
            // is assigned.
            initialized = true
        }
    }

    /**
     * Before init this does nothing; afterwards runCatching swallows any failure of the token read
     * and the value is discarded.
     */
    suspend fun warmUpSession() {
        if (::session.isInitialized) {
            // Триггерим чтение токена, чтобы прогреть хранилище сессии.
            runCatching { session.accessToken() }
        }
   }
}
