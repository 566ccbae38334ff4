package com.galsavel.app.data

import kotlinx.serialization.Serializable

/** One line of a manager call: its [kind], the words to [say], the agenda [row], and the leads it names. */
@Serializable
data class ManagerLine(
    val kind: String = "",
    val say: String = "",
    val row: String = "",
    val ids: List<String> = emptyList(),
)
