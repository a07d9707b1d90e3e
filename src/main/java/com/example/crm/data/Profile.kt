package com.example.crm.data

import kotlinx.serialization.Serializable

/** 本地用户会话 */
@Serializable
data class Profile(
    val id: Long = 0L,
    val account: String = "",
    val nickname: String = "",
    val dbTenantId: String = "",
    val tenantName: String = "",
    val gatewayRoles: List<String> = emptyList(),
    val permissionCodes: List<String> = emptyList(),
    val gatewayTenantId: String = "",
    val traceId: String = "",
)
