package com.example.crm.data

import kotlinx.serialization.Serializable

// Краткая карточка сделки.
@Serializable
data class OppBrief(
    val id: Long = 0,
    val name: String = "",
    val amount: Double = 0.0,
    val stage: String = "",
    val probability: Int = 0,
    val expectedCloseDate: String? = null,
    val customerName: String = ""
)
