package com.galsavel.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndShowsTheApp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen(activity).waitFor("GalsaVel")
    }
}
