package com.galsavel.app.data

import android.content.Context
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps the auth session in the app's own SharedPreferences, on the device, so a telecaller
 * stays signed in across app restarts and signing out forgets it.
 */
class DeviceSessionManager(context: Context) : SessionManager {

    private val prefs = context.getSharedPreferences("auth_session", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun saveSession(session: UserSession) {
        prefs.edit().putString(KEY, json.encodeToString(session)).apply()
    }

    /** An unreadable saved session counts as none. */
    override suspend fun loadSession(): UserSession? =
        prefs.getString(KEY, null)?.let { runCatching { json.decodeFromString<UserSession>(it) }.getOrNull() }

    override suspend fun deleteSession() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "session"
    }
}
