package com.galsavel.app.data

import android.content.Context
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import kotlinx.serialization.json.Json

/**
 * Supabase client singleton. The auth session is loaded from device
 * storage and refreshed automatically, so a telecaller stays logged in
 * across app restarts.
 */
object Supabase {

    private const val URL = "https://backend.example"
    private const val ANON_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY"

    /** The app whose device storage keeps the session; set by [init]. */
    private var app: Context? = null
    private var created: SupabaseClient? = null

    /**
     * Gives the client the app's storage; call before first use. Another app instance (a new
     * process) gets a client of its own.
     */
    fun init(context: Context) = synchronized(this) {
        val a = context.applicationContext
        if (a !== app) {
            app = a
            created = null
        }
    }

    /**
     * Created on first access and shared by every caller.
     */
    val client: SupabaseClient get() = synchronized(this) { created ?: create().also { created = it } }

    private fun create(): SupabaseClient =
        // The system properties supabase.url and supabase.key point it at another backend, such as the tests'
        // stand-in on this machine; without them it uses the values above.
        createSupabaseClient(System.getProperty("supabase.url", URL), System.getProperty("supabase.key", ANON_KEY)) {
            // Unknown keys are skipped, so extra columns don't break decoding; a null for a
            // non-null field with a default takes that default, e.g. a null full_name becomes
            // "Telecaller".
            defaultSerializer = KotlinXSerializer(
                Json { ignoreUnknownKeys = true; coerceInputValues = true },
            )
            install(Auth) {
                sessionManager = DeviceSessionManager(checkNotNull(app) { "Supabase.init was not called" })
                autoLoadFromStorage = true
                alwaysAutoRefresh = true
            }
            install(Postgrest)
            install(Functions)
            install(Storage)
        }
}
