/*
 * Declares the CRM backend's HTTP endpoints as suspending Retrofit calls covering auth, the
 * current user, the workbench, customers, opportunities, follow-ups and dashboard statistics. Most
 * calls return the deserialized model directly, so a non-2xx reply surfaces as a thrown
 * HttpException. Logout instead returns the raw Response, which leaves status and error-body
 * handling to the caller. The two paged list calls default to page 1 and size 20, and Retrofit
 * omits any null @Query argument, so unset filters never reach the server.
 */
package com.example.crm.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Retrofit definition of the CRM backend endpoints. */
interface ApiService {
    // ===== Auth / user =====

    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): TokenPair

    /**
     * Sends the RefreshRequest and returns a fresh TokenPair; a rejected refresh token arrives as
     * an exception rather than a value.
     */
    @POST("api/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): TokenPair

    /**
     * The Authorization value is sent exactly as given, so any scheme prefix must already be in
     * the string. The return type is Response<ResponseBody>, so a failed logout does not throw and
     * the caller must check isSuccessful.
     */
    @POST("api/auth/logout")
    suspend fun logout(
        @Header("Authorization") authorization: String?,
        @Body body: RefreshRequest?
    ): Response<ResponseBody>

    /**
     * No header parameter is declared here, so any credentials must come from the client
     * configuration.
     */
    @GET("api/users/me")
    suspend fun me(): Profile

    // ===== Workbench =====

    @GET("api/crm/workbench")
    suspend fun workbench(): CrmWorkbench

    /** Counts per stage. */
    @GET("api/crm/dashboard/stages")
    suspend fun dashboardStages(): List<StageCount>

    // ===== Customers =====

    @GET("api/crm/customers")
    suspend fun customers(
        @Query("keyword") keyword: String? = null,
        @Query("status") status: String? = null,
        @Query("level") level: String? = null,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): PageResult<Customer>

    /** Contacts belong to a customer (/customers/{id}/contacts). */
    @GET("api/crm/customers/{customerId}/contacts")
    suspend fun contacts(@Path("customerId") customerId: Long): List<Contact>

    /** Brief customer list (/customers/brief). */
    @GET("api/crm/customers/brief")
    suspend fun customerBrief(): List<Customer>

    /** Customer detail. */
    @GET("api/crm/customers/{id}")
    suspend fun customer(@Path("id") id: Long): Customer

    // ===== Opportunities =====

    @GET("api/crm/opportunities")
    suspend fun opportunities(
        @Query("keyword") keyword: String? = null,
        @Query("stage") stage: String? = null,
        @Query("customerId") customerId: Long? = null,
        @Query("page") page: Int = 1,
        @Query("size") size: Int = 20
    ): PageResult<Opportunity>

    /**
     * The Long id is inserted into the path, so fetching id 42 requests api/crm/opportunities/42.
     */
    @GET("api/crm/opportunities/{id}")
    suspend fun opportunity(@Path("id") id: Long): Opportunity

    // ===== Follow-ups =====

    /** Recent follow-ups, limited by [limit]. */
    @GET("api/crm/follow-ups")
    suspend fun recentFollowUps(@Query("limit") limit: Int = 50): List<FollowUp>

    /** Follow-up history of a customer (/customers/{id}/follow-ups). */
    @GET("api/crm/customers/{customerId}/follow-ups")
    suspend fun followUps(@Path("customerId") customerId: Long): List<FollowUp>

    // ===== Dashboard / BI =====

    @GET("api/crm/dashboard")
    suspend fun dashboard(): CrmDashboard

    /** Customer level distribution. */
    @GET("api/crm/dashboard/levels")
    suspend fun dashboardLevels(): List<NameCount>

    /** Customer source distribution. */
    @GET("api/crm/dashboard/sources")
    suspend fun dashboardSources(): List<NameCount>

    /** Recent items grouped by key. */
    @GET("api/crm/dashboard/recent")
    suspend fun dashboardRecent(): Map<String, List<RecentItem>>
}
