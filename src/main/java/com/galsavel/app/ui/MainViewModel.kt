package com.galsavel.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galsavel.app.data.LeadMemory
import com.galsavel.app.data.LeadWork
import com.galsavel.app.data.Repository
import com.galsavel.app.data.Supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.exceptions.RestException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Fallback text for when the due list can't be loaded. */
private const val WORK_DUE_UNAVAILABLE = "Could not load who is due. Pull down to try again."

/**
 * The app's one view model. It holds the whole UI state as one [AppState]; the work of each area
 * lives in the MainViewModel*.kt extension files, which change the state through [set].
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /** Replaces the state with [change] applied to it, atomically. */
    fun set(change: (AppState) -> AppState) = _state.update(change)

    /** Generation of the work-state fetches; a result fetched under an older epoch is dropped. */
    var workEpoch = 0

    /** Generation of the pending-visit loads; an answer to an older load is dropped. */
    var visitsEpoch = 0

    /** Generation of the ask-coach questions; an answer to an older question is dropped. */
    var askEpoch = 0

    /** When the work states were last fetched, in epoch millis; 0 before the first fetch. */
    var lastWorkFetchAt = 0L

    /** Bumped by each cloud dial, so a finish timer of an older call finishes nothing. */
    var cloudCallToken = 0

    /** When the assistant's ask on screen was put, in epoch millis; the rep's logged answer says how long it took. */
    var askShownAt = 0L

    /** Records and plays the leads' voice notes. */
    internal val voiceDeck = VoiceNoteDeck()

    /** Records a cloud call from when it connects. */
    internal val callDeck = VoiceNoteDeck()

    /** Calls already sent to be linked to a lead; a failed link is dropped so it is tried again. */
    val linkedCallAttempts = mutableSetOf<String>()

    /** The work of the current sign-in (startSignedInWork); null while signed out. */
    private var signedInWork: Job? = null

    /** A lead as it stood before a disposition, put back when the write fails. */
    class DispositionSnap(val lead: com.galsavel.app.data.Contact?)

    init {
        Supabase.init(app)
        startCallWatch()
        // The saved session is loaded from the device; its status decides what the root shows.
        viewModelScope.launch {
            Repository.client.auth.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Initializing -> Unit
                    is SessionStatus.NotAuthenticated -> {
                        signedInWork?.cancel().also { signedInWork = null }
                        set { it.copy(authResolved = true, signedIn = false, profile = null, company = null) }
                    }
                    else -> {
                        set { it.copy(authResolved = true, signedIn = true) }
                        if (signedInWork == null) signedInWork = startSignedInWork()
                        if (_state.value.profile == null) loadAccount()
                    }
                }
            }
        }
    }

    /** Loads the signed-in user's profile and company; a failure leaves them unset. */
    private suspend fun loadAccount() {
        val profile = runCatching { Repository.fetchProfile() }.getOrNull() ?: return
        val company = profile.companyId?.let { id -> runCatching { Repository.fetchCompany(id) }.getOrNull() }
        set { it.copy(profile = profile, company = company) }
    }

    /** Email and password sign-in; a refusal shows the server's reason as the error. */
    fun signIn(email: String, password: String) {
        viewModelScope.launch {
            set { it.copy(loading = true, error = null) }
            runCatching { Repository.signIn(email.trim(), password) }
                .onSuccess { set { it.copy(loading = false) } }
                .onFailure { e ->
                    val reason = (e as? RestException)?.description ?: e.message ?: "Couldn't sign in"
                    set { it.copy(loading = false, error = reason) }
                }
        }
    }

    /** Signs out here and on the server; the root then shows sign-in again. */
    fun signOut() {
        viewModelScope.launch {
            runCatching { Repository.signOut() }
                .onFailure { e -> set { it.copy(error = e.message) } }
        }
    }

    /** Applies a work-state fetch: the states by lead, or the due list's fallback error. */
    internal fun applyWorkFetch(s: AppState, res: Result<List<LeadWork>>): AppState = res.fold(
        { rows -> s.copy(workByLead = rows.associateBy { it.contactId }, workStatesError = null) },
        { s.copy(workStatesError = WORK_DUE_UNAVAILABLE) },
    )

    /** Applies a memories fetch; a failed or skipped one keeps the memories shown. */
    internal fun applyMemoryFetch(s: AppState, res: Result<List<LeadMemory>>?): AppState =
        res?.getOrNull()?.let { rows -> s.copy(memoryByLead = rows.associateBy { it.contactId }) } ?: s
}
