package com.example.crm.data

import kotlinx.serialization.Serializable

/** A contact person of a customer. */
@Serializable
data class Contact(
    val id: Long = 0,
    val customerId: Long = 0,
    val name: String = "",
    val position: String = "",
    val phone: String = "",
    val email: String = ""
)
