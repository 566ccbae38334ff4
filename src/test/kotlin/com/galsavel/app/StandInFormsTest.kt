/*
 * Runs one supabase-kt client against SupabaseStub and checks its answers to each kind of request
 * the library sends: password sign-in, refresh and user lookup, a filtered, ordered and paged
 * select with an embedded table, insert and update, an RPC, an edge function and storage. The
 * steps depend on their order: the uid from the session feeds the filters and the storage path,
 * the inserted row's id feeds the update, and the RPC and function handlers are registered on the
 * stub just before they are called.
 */
package com.galsavel.app

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.MemorySessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Count
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.storage.Storage
import io.github.jan.supabase.storage.storage
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SupabaseStub
import stubs.str

/**
 * The stand-in (stubs/) answers the forms supabase-kt sends, driven through supabase-kt itself. It runs under
 * Robolectric like the other tests: in a plain JVM, kotlinx.coroutines probes android.os.Build (android-all is on
 * the test class path), its static init fails there, and the Robolectric tests after it in that JVM then fail.
 */
@RunWith(RobolectricTestRunner::class)
class StandInFormsTest {
    @get:Rule val backend = StubBackend()

    /**
     * Sessions live only in memory, with no loading from storage and no automatic refresh, so all
     * auth traffic is what the test itself sends.
     */
    private val client = createSupabaseClient(SupabaseStub.url, SupabaseStub.ANON_KEY) {
        install(Auth) {
            sessionManager = MemorySessionManager(); codeVerifierCache = MemoryCodeVerifierCache()
            autoLoadFromStorage = false; alwaysAutoRefresh = false
        }
        install(Postgrest); install(Functions); install(Storage)
    }

    @Test
    fun answersSupabaseKt() = runBlocking {
        val wrong = runCatching { client.auth.signInWith(Email) { email = "priya@example.com"; password = "nope" } }
        assertTrue(wrong.exceptionOrNull()?.message.orEmpty().contains("Invalid login credentials"))
        client.auth.signInWith(Email) { email = "priya@example.com"; password = "telecaller123" }
        // Refreshing and then fetching the user checks that the stub serves both requests;
        // updateSession=true stores the fetched user in the session.
        client.auth.refreshCurrentSession()
        val uid = client.auth.retrieveUserForCurrentSession(updateSession = true).id

        // The alias stage:lead_stages(label) asks for the related stage's label, embedded as an
        // object under stage.
        val page = client.from("contacts").select(Columns.raw("name,stage:lead_stages(label)")) {
            filter {
                eq("salesperson_id", uid); neq("status", "not_interested"); ilike("name", "%a%")
                isIn("stage", listOf("new", "interested", "site_visit")); exact("token_amount", null)
            }
            // range(1, 4) is inclusive, so it skips the first match and returns four rows;
            // Count.EXACT still reports every match, hence a count of 7 against four names.
            order("stage", Order.ASCENDING); order("name", Order.DESCENDING); range(1, 4); count(Count.EXACT)
        }
        assertEquals(7L, page.countOrNull())
        assertEquals(
            listOf("Sneha Gupta Interested", "Meera Iyer New", "Kavita Singh New", "Deepa Joshi New"),
            page.decodeList<JsonObject>().map { it.str("name") + " " + it["stage"]!!.jsonObject.str("label") },
        )

        // select() asks for the inserted row back, and that row carries the id the stub assigned.
        val added = client.from("follow_ups").insert(buildJsonObject {
            put("salesperson_id", uid); put("contact_id", "1ead0000-0000-4000-8000-000000000004")
            put("due_at", "2030-01-01T10:00:00Z"); put("note", "Call Kavita"); put("status", "pending")
        }) { select() }.decodeSingle<JsonObject>()
        // An update with no select returns no row, so its effect is checked by reading the row
        // back.
        client.from("follow_ups").update({ set("status", "done") }) { filter { eq("id", added.str("id")!!) } }
        val read = client.from("follow_ups").select { filter { gte("due_at", "2029-12-31"); eq("note", "Call Kavita") } }
        assertEquals("done", read.decodeSingle<JsonObject>().str("status"))

        // The handler counts the pending follow-ups whose salesperson_id equals call.userId; the
        // row set to done above is not counted.
        SupabaseStub.rpc("open_follow_ups") { call ->
            val open = SupabaseStub.rows("follow_ups").filter { it.str("status") == "pending" }
            JsonPrimitive(open.count { it.str("salesperson_id") == call.userId })
        }
        assertEquals(5, client.postgrest.rpc("open_follow_ups").decodeAs<Int>())

        SupabaseStub.function("lead-name") { call ->
            buildJsonObject { put("name", SupabaseStub.rows("contacts").first { it.str("id") == call.arg("id") }.str("name")) }
        }
        // The function's body is a JSON object, and the handler reads its id through call.arg.
        val named = client.functions.invoke("lead-name", buildJsonObject { put("id", "1ead0000-0000-4000-8000-000000000001") })
        assertEquals("Amit Kumar", Json.parseToJsonElement(named.bodyAsText()).jsonObject.str("name"))
        // A function with no registered handler ends in a RestException with status 404.
        val missing = runCatching { client.functions.invoke("no-such-function") }.exceptionOrNull()
        assertEquals(404, (missing as RestException).statusCode)

        val notes = client.storage.from("voice-notes")
        // Uploaded under the user's uid folder; the authenticated download must return the same
        // three bytes.
        notes.upload("$uid/note.m4a", byteArrayOf(7, 8, 9))
        assertArrayEquals(byteArrayOf(7, 8, 9), notes.downloadAuthenticated("$uid/note.m4a"))
        client.auth.signOut()
    }
}
