/*
 * Immutable value holding three non-null strings: a source, a line and a theme code.
 */
package com.galsavel.app.ui

data class PlaybookReply(val source: String,
    val line: String, val themeCode: String)
