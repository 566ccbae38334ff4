package com.galsavel.app.data

import kotlinx.serialization.Serializable

/** A shared brochure, price list or video the rep can send: a row of `content_assets`. */
@Serializable
data class ContentAsset(
    val id: String,
    val title: String = "",
    val url: String? = null,
)
