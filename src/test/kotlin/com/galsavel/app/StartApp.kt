package com.galsavel.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.SupabaseStub
import java.io.File

/**
 * The README's start command: MainActivity under Robolectric, with the stand-in for the Supabase backend
 * (stubs/SupabaseStub.kt) running. It runs the steps in -Dsteps, separated by ';'
 * ("tap TEXT", "type FIELD=VALUE", "wait TEXT", "back"), and after the start and each step writes a PNG of
 * the screen to target/screens and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        SupabaseStub.start()
        val screen = Screen.launch(askNotifications = true)
        val steps = System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        fun shot(n: Int, step: String) {
            screen.idle(1500)
            val png = screen.png(File("target/screens/%02d.png".format(n)))
            println("== $step -> $png\n" + screen.texts().joinToString("\n") { "  $it" })
        }
        shot(0, "start")
        steps.forEachIndexed { i, step ->
            val arg = step.substringAfter(' ', "")
            when (step.substringBefore(' ')) {
                "tap" -> screen.tap(arg)
                "type" -> screen.type(arg.substringBefore('='), arg.substringAfter('='))
                "wait" -> screen.waitFor(arg)
                "back" -> screen.back()
                else -> error("Unknown step: $step")
            }
            shot(i + 1, step)
        }
    }
}
