package com.galsavel.app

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
    }
}
