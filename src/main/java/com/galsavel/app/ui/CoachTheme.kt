package com.galsavel.app.ui

/** A coaching theme: its code, display label, matching words, and whether it is an objection. */
data class CoachTheme(
    val code: String,
    val label: String,
    val words: List<String>,
    val objection: Boolean,
)
