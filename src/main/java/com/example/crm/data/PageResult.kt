package com.example.crm.data

import kotlinx.serialization.Serializable

/** One page of a paged list: its items, the total count and the page asked for. */
@Serializable
data class PageResult<T>(
    val list: List<T> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    val size: Int = 20
)
