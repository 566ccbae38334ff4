package com.galsavel.app.ui

/** One contact found in a scan. */
data class ScanItem(
    val id: Int,
    val name: String,
    val phone: String,
    val valid: Boolean,
    val duplicate: Boolean,
    /** "dnc", "mine", "team", any other value for a lead elsewhere in the company, or null if not a known lead. */
    val known: String? = null,
) {
    val addable: Boolean get() = valid && !duplicate && known == null
    /**
     * Checks run in order, so an invalid duplicate shows only "Invalid number"; null exactly when
     * addable is true.
     */
    val flag: String?
        get() = when {
            !valid -> "Invalid number"
            duplicate -> "Duplicate in list"
            known == "dnc" -> "Do not call"
            known == "mine" -> "Already your lead"
            known == "team" -> "With a teammate"
            // Catch-all for any non-null known not matched above.
            known != null -> "Already in company"
            else -> null
        }
}
