package com.galsavel.app.ui

/**
 * Stored coaching notes. Every section is nullable, since any of them may be missing.
 */
data class StoredCoach(
    val leftAt: String?,
    val theyWant: String?,
    val stoppedBy: String?,
    val stillOwe: String?,
    val sayThis: String?,
) {
    /**
     * True only when all five sections are null. An empty string counts as present.
     */
    val isEmpty: Boolean
        get() = leftAt == null && theyWant == null && stoppedBy == null && stillOwe == null && sayThis == null
}
