package com.galsavel.app.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.from
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Every read and write the app makes against its backend. Callers catch failures themselves
 * (usually with runCatching), so functions here throw rather than hide errors.
 */
object Repository {

    /** Rows fetched per page when a whole list is read. */
    private const val PAGE = 500L

    /** The one Supabase client. */
    val client: SupabaseClient get() = Supabase.client

    /** The signed-in user's id, or null when signed out. */
    fun currentUserId(): String? = client.auth.currentUserOrNull()?.id

    /** ISO-8601 text (with a Z or an offset) to epoch millis; null when missing or unparsable. */
    fun isoToMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
    }

    // ── Account ─────────────────────────────────────────────────────────

    /** Password sign-in; throws with the server's message when it refuses. */
    suspend fun signIn(email: String, password: String) {
        client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    /** Ends the session on the server and forgets it on the device. */
    suspend fun signOut() = client.auth.signOut()

    /** The signed-in user's profile, or null when signed out or it has no row. */
    suspend fun fetchProfile(): Profile? {
        val uid = currentUserId() ?: return null
        return client.from("profiles").select { filter { eq("id", uid) } }.decodeSingleOrNull<Profile>()
    }

    /** The company with this id, or null when there is none. */
    suspend fun fetchCompany(id: String): Company? =
        client.from("companies").select { filter { eq("id", id) } }.decodeSingleOrNull<Company>()

    // ── Leads and follow-ups ───────────────────────────────────────────

    /** Every lead of the signed-in user, newest update first, read a page at a time. */
    suspend fun fetchLeads(): List<Contact> {
        val uid = currentUserId() ?: return emptyList()
        return pages { from, to -> fetchLeadsPage(uid, from, to) }
    }

    /** The signed-in user's follow-ups, soonest first; done ones too when [includeDone]. */
    suspend fun fetchFollowUps(includeDone: Boolean = false): List<FollowUp> {
        val uid = currentUserId() ?: return emptyList()
        return pages { from, to -> fetchFollowUpsPage(uid, includeDone, from, to) }
    }

    /** Reads pages of [PAGE] rows until a short page says the list is done. */
    private suspend fun <T> pages(page: suspend (Long, Long) -> List<T>): List<T> {
        val all = mutableListOf<T>()
        var from = 0L
        while (true) {
            val rows = page(from, from + PAGE - 1)
            all += rows
            if (rows.size < PAGE) return all
            from += PAGE
        }
    }

    // ── Drafts and revive picks ────────────────────────────────────────

    /** A WhatsApp draft ready to check and send, with the lead it is for. */
    data class ReadyDraft(
        val id: String,
        val contactId: String?,
        val name: String?,
        val phone: String,
        val body: String,
    )

    /** A lead worth a second chance, and why. */
    data class RevivePick(
        val contactId: String,
        val name: String?,
        val phone: String,
        val reason: String,
    )
}
