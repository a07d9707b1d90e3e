/*
 * Holds one customer record as an immutable serializable value, including its owner, text
 * timestamps and counts of related contacts and opportunities.
 */
package com.example.crm.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input with missing keys.
 */
@Serializable
data class Customer(
    val id: Long = 0,
    val name: String = "",
    val industry: String = "",
    val level: String = "",
    val source: String = "",
    val status: String = "",
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val remark: String = "",
    val ownerId: Long = 0,
    val ownerName: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
    val contactCount: Long = 0,
    val opportunityCount: Long = 0
)
