package com.galsavel.app.ui

import com.galsavel.app.data.CallLog

/** A single timeline row. */
internal data class TlItem(
    val atMs: Long?,
    val kind: TlKind,
    val title: String,
    val detail: String?,
    val call: CallLog? = null,
)
