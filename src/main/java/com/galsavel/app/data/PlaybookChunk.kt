package com.galsavel.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One piece of the playbook.
 */
@Serializable
data class PlaybookChunk(
    val id: String,
    val title: String? = null,
    val content: String = "",
    @SerialName("source_kind") val sourceKind: String? = null,
    @SerialName("company_id")  val companyId: String? = null
)
