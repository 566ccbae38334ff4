package com.galsavel.app

import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowAlarmManager
import stubs.SupabaseStub

/**
 * Runs the stand-in for the Supabase backend (stubs/) for a test: `@get:Rule val backend = StubBackend()`.
 * Each test starts from a fresh copy of its seed, and data/Supabase.kt's client is pointed at it.
 * Robolectric's alarm manager puts back, after each test, the zone it first saw: it sees the phone's own before
 * any test moves the zone.
 */
class StubBackend : ExternalResource() {
    override fun before() {
        ShadowAlarmManager.reset()
        SupabaseStub.start()
        SupabaseStub.reset()
    }
}
