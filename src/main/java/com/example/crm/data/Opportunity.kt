/*
 * Models one sales opportunity as a serializable record; every field has a default, so decoding
 * tolerates absent fields.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

/**
 * Dates are kept as unparsed strings, and only expectedCloseDate may be null.
 */
@Serializable
data class Opportunity(
    val id: Long = 0,
    val customerId: Long = 0,
    val customerName: String = "",
    val name: String = "",
    val amount: Double = 0.0,
    val stage: String = "",
    val probability: Int = 0,
    val expectedCloseDate: String? = null,
    val remark: String = "",
    val ownerId: Long = 0,
    val ownerName: String = "",
    val createdAt: String = "",
    val updatedAt: String = ""
)
