package com.galsavel.app

import com.galsavel.app.data.Supabase
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 and 2: sign-in, the session kept on the device, a wrong password, sign-out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val backend = StubBackend()

    private var shown: Screen? = null

    /** Opens the app, closing the activity shown before. */
    private fun start(): Screen {
        shown?.close()
        return Screen.launch().also { shown = it }
    }

    /** A new process: the client in memory is gone, the device storage stays. */
    private fun restart(): Screen {
        Supabase.javaClass.getDeclaredField("created").apply { isAccessible = true }.set(Supabase, null)
        return start()
    }

    @Test
    fun signsInKeepsTheSessionAndSignsOut() {
        shown = Screen.signedIn()
        shown!!.waitFor("Priya Sharma").waitFor("Telecaller").waitFor("Sunrise Realty")
        restart().waitFor("Priya Sharma").tap("Menu").tap("Sign out").waitFor("Sign in to start calling")
        restart().waitFor("Sign in to start calling")
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        start().waitFor("Sign in to start calling")
            .type("Email", "priya@example.com").type("Password", "not-the-password").tap("Sign in")
            .waitFor("Invalid login credentials")
    }
}
