/*
 * Wraps ApiService calls for the app, rethrowing any failure as an ApiException and publishing the
 * signed-in Profile through a StateFlow. Login and logout go through cleanApi; every other request
 * goes through api. login saves tokens to the SessionStore before loading the profile, and logout
 * reads the tokens before clearing them.
 */
package com.example.crm.data.repository

import com.example.crm.core.network.toApiException
import com.example.crm.core.store.SessionStore
import com.example.crm.data.ApiService
import com.example.crm.data.Contact
import com.example.crm.data.CrmDashboard
import com.example.crm.data.CrmWorkbench
import com.example.crm.data.Customer
import com.example.crm.data.FollowUp
import com.example.crm.data.LoginRequest
import com.example.crm.data.NameCount
import com.example.crm.data.Opportunity
import com.example.crm.data.PageResult
import com.example.crm.data.Profile
import com.example.crm.data.RefreshRequest
import com.example.crm.data.StageCount
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CrmRepository(
    private val api: ApiService,
    private val session: SessionStore,
    private val cleanApi: ApiService,
) {
    /**
     * Holds the last loaded profile: null until me or login succeeds, and null again after logout.
     */
    private val _profile = MutableStateFlow<Profile?>(null)
    val profile: StateFlow<Profile?> = _profile.asStateFlow()

    // Any failure of the block is rethrown as an ApiException.
    private suspend fun <T> call(block: suspend () -> T): T = try {
        block()
    } catch (t: Throwable) {
        // Every Throwable is caught here, coroutine cancellation included, and passed to
        // toApiException.
        throw t.toApiException()
    }

    suspend fun isLoggedIn(): Boolean = session.isLoggedIn()

    /**
     * The profile is updated only on success; if the call fails, the previous value stays.
     */
    suspend fun me(): Profile = call { api.me() }.also { _profile.value = it }

    suspend fun login(account: String, password: String): Profile = call {
        // Only the account is trimmed; the password is sent exactly as typed.
        val tokens = cleanApi.login(LoginRequest(account = account.trim(), password = password))
        session.save(tokens)
        // Drop the freshly saved tokens if the profile can't be loaded.
        try {
            api.me()
        } catch (error: Throwable) {
            // Because this runs inside call, the rethrown error becomes an ApiException, and the
            // trailing also never sets the profile.
            session.clear()
            throw error
        }
    }.also { _profile.value = it }

    suspend fun logout() {
        // Both tokens are read before session.clear, which would otherwise leave nothing to send.
        val access = session.accessToken()
        val refresh = session.refreshToken()
        // Server-side logout is best effort; the local session is cleared regardless.
        runCatching {
            // A missing access token sends a null header, and a missing refresh token sends a null
            // body.
            cleanApi.logout(access?.let { "Bearer $it" }, refresh?.let(::RefreshRequest))
        }
        session.clear()
        _profile.value = null
    }

    suspend fun customers(keyword: String? = null, status: String? = null, level: String? = null, page: Int = 1, size: Int = 20) = call {
        // Blank filters become null, so a keyword of "  " is sent as null; page defaults to 1 and
        // size to 20.
        api.customers(keyword?.ifBlank { null }, status?.ifBlank { null }, level?.ifBlank { null }, page, size)
    }
    suspend fun customerBrief() = call { api.customerBrief() }
    suspend fun customer(id: Long) = call { api.customer(id) }
    suspend fun contacts(customerId: Long) = call { api.contacts(customerId) }
    suspend fun followUps(customerId: Long) = call { api.followUps(customerId) }
    suspend fun recentFollowUps(limit: Int = 50) = call { api.recentFollowUps(limit) }

    suspend fun opportunities(keyword: String? = null, stage: String? = null, customerId: Long? = null, page: Int = 1, size: Int = 20) = call {
        // customerId is passed as given; only the text filters are blank-checked.
        api.opportunities(keyword?.ifBlank { null }, stage?.ifBlank { null }, customerId, page, size)
    }
    suspend fun opportunity(id: Long) = call { api.opportunity(id) }

    suspend fun dashboard() = call { api.dashboard() }
    suspend fun dashboardStages() = call { api.dashboardStages() }
    suspend fun dashboardSources() = call { api.dashboardSources() }
    suspend fun dashboardLevels() = call { api.dashboardLevels() }
    suspend fun workbench() = call { api.workbench() }
}
