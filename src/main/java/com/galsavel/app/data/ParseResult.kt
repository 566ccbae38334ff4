package com.galsavel.app.data

/** A picked file read as contacts for the import preview, with the count of rows it skipped. */
data class ParseResult(
    val contacts: List<Contact>,
    val skipped: Int = 0,
)
