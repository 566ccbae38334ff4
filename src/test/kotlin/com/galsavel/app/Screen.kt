package com.galsavel.app

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Finds, reads and taps Compose nodes in every window of the app (Compose's ui-test is not served here).
 * The main looper is paused, so each step advances it; work on other threads is waited for in real time.
 */
class Screen(val activity: Activity, private val controller: ActivityController<*>? = null) {
    companion object {
        /**
         * Starts MainActivity. Frames come every 16 ms of looper time. The device asks for reduced motion (no
         * animator time), so the app holds its endless animations still and a step's frames come to an end.
         * AndroidViewModelFactory keeps the first Application it is given, an earlier test's: it is dropped, so
         * the view model gets this test's Application (and the client this test's device storage).
         * The phone has allowed notifications, unless [askNotifications]: MainActivity's ask would come before a
         * test's own started activities.
         */
        fun launch(askNotifications: Boolean = false): Screen {
            if (!askNotifications) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // FileProvider keeps the first app's directories too; this test's app has others.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            rearmComposeDispatcher()
            Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            return Screen(controller.get(), controller)
        }

        /**
         * Compose runs on one dispatcher for the whole JVM. It posts itself to the main looper once and waits;
         * a post still waiting when an earlier test's looper was reset is lost, and Compose would never run again.
         * The dispatcher is told nothing is posted, and posts itself anew.
         */
        private fun rearmComposeDispatcher() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
                AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(dispatcher, false)
            }
            dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        }

        /** Starts the app and signs in as the stand-in's seeded telecaller through the sign-in screen. */
        fun signedIn(askNotifications: Boolean = false): Screen = launch(askNotifications).waitFor("Sign in to start calling")
            .type("Email", "priya@example.com").type("Password", "telecaller123").tap("Sign in")
            .waitGone("Sign in to start calling")
    }

    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(millis: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Nothing draws the window here, and Compose measures on drawing (and only then composes the
        // rows of lazy lists): measure and lay out as a frame would.
        windows().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
    }

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(instance) as List<View>).filter { it.isAttachedToWindow && ownedHere(it) }
    }

    /** A window of this activity (its own, or a dialog it shows), not one left open by an earlier test. */
    private fun ownedHere(view: View): Boolean =
        view.applicationWindowToken === activity.window.decorView.applicationWindowToken ||
            generateSequence(view.context) { (it as? android.content.ContextWrapper)?.baseContext }.any { it === activity }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> = windows().flatMap(::composeRoots).flatMap { root ->
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        all
    }

    private fun textOf(n: SemanticsNode): String {
        val parts = mutableListOf<String>()
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { parts += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { parts += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.let { parts += it }
        return parts.joinToString(" ")
    }

    /** Every text, field value and content description on screen, in tree order. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Advances the looper until [text] shows, giving background work real time to answer. */
    fun waitFor(text: String, timeoutMillis: Long = 20_000): Screen {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" not shown; the screen shows: ${texts()}" }
            idle(100)
            Thread.sleep(20)
        }
        return this
    }

    /** Advances the looper until [done], giving background work real time. */
    fun until(what: String, done: () -> Boolean): Screen {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what didn't happen; the screen shows: ${texts()}" }
            idle(100)
            Thread.sleep(20)
        }
        return this
    }

    /** Advances the looper until [text] no longer shows. */
    fun waitGone(text: String, timeoutMillis: Long = 20_000): Screen {
        val end = System.currentTimeMillis() + timeoutMillis
        while (has(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" still shown; the screen shows: ${texts()}" }
            idle(100)
            Thread.sleep(20)
        }
        return this
    }

    /**
     * The node showing [text] (an exact match before a partial one). Of several, the last one on screen: the
     * topmost, as an overlay, a sheet or an open drawer comes after what it covers, and a closed drawer is off screen.
     */
    private fun find(text: String): SemanticsNode {
        val all = nodes()
        val shown = all.filter { textOf(it) == text }.ifEmpty { all.filter { textOf(it).contains(text) } }
        val window = activity.window.decorView
        return shown.lastOrNull { n ->
            n.boundsInWindow.center.let { it.x in 0f..window.width.toFloat() && it.y in 0f..window.height.toFloat() }
        } ?: shown.firstOrNull() ?: error("No node shows \"$text\"; the screen shows: ${texts()}")
    }

    /**
     * Clicks the node showing [text], or the nearest clickable node around it: a clickable one holding it, else
     * (a label under its button) the clickable one closest to it.
     */
    fun tap(text: String): Screen {
        val shown = find(text)
        val clickable = { n: SemanticsNode -> n.config.getOrNull(SemanticsActions.OnClick) != null }
        fun within(n: SemanticsNode): List<SemanticsNode> = (if (clickable(n)) listOf(n) else emptyList()) + n.children.flatMap(::within)
        var node: SemanticsNode? = shown
        while (node != null && !clickable(node)) node = node.parent
        node = node ?: generateSequence(shown) { it.parent }.firstNotNullOfOrNull { around ->
            within(around).minByOrNull { (it.boundsInWindow.center - shown.boundsInWindow.center).getDistance() }
        }
        checkNotNull(node) { "Nothing clickable holds \"$text\"" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(400)
        return this
    }

    /**
     * Types [value] into the field whose label, placeholder or text shows [field]: the field around that
     * text, or the one under it (a placeholder stacked behind its field).
     */
    fun type(field: String, value: String): Screen {
        val shown = find(field)
        var node: SemanticsNode? = shown
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        node = checkNotNull(node ?: nodes().lastOrNull {
            it.config.getOrNull(SemanticsActions.SetText) != null && it.boundsInWindow.contains(shown.boundsInWindow.center)
        }) { "No text field holds \"$field\"" }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle(200)
        return this
    }

    /** Closes the activity, as leaving the app does. */
    fun close() {
        controller?.pause()?.stop()?.destroy()
    }

    fun back(): Screen {
        (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        idle(400)
        return this
    }

    /** Renders the activity's window (needs @GraphicsMode(NATIVE)) and writes it as a PNG. */
    fun png(file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
