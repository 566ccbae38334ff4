package com.galsavel.app.data

import kotlinx.serialization.Serializable

/** A project the company sells, by name: a row of `project_sites`. */
@Serializable
data class ProjectSite(
    val id: String? = null,
    val name: String = "",
)
