package com.galsavel.app

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource
import stubs.SupabaseStub

/**
 * Runs the stand-in for the Supabase backend (stubs/) for a test: `@get:Rule val backend = StubBackend()`.
 * Each test starts from a fresh copy of its seed, and data/Supabase.kt's client is pointed at it.
 */
class StubBackend : ExternalResource() {
    override fun before() {
        SupabaseStub.start()
        SupabaseStub.reset()
        // Each test is a new install, but the view-model factory keeps the first test's application and
        // hands it to MainViewModel, whose client would then keep that test's session.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
