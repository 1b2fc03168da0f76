// Start harness: the TV's stand-in. Not a test of the app; it starts the app the way a TV would and
// drives it with remote keys. Run (README):
//   mvn -B test -Dtest=StartHarness -Dsurefire.failIfNoSpecifiedTests=false -Dkeys=DOWN,CENTER,text:hello
// It starts the backend and add-on stand-in servers and a seeding torrent peer on 127.0.0.1, points the app at the backend,
// launches MainActivity under Robolectric, presses the keys given (UP, DOWN, LEFT, RIGHT, CENTER,
// LONG_CENTER, BACK, or text:... typed into the focused field) and after each key writes a PNG of the
// screen and the screen's text into -Dout (default target/start).
package com.dallevan.stubs.harness

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.dallevan.app.MainActivity
import com.dallevan.stubs.addon.AddonStub
import com.dallevan.stubs.addon.stubMedia
import com.dallevan.stubs.backend.BackendStub
import com.dallevan.stubs.torrent.TorrentSeeder
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.InputDeviceBuilder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [ClockedAudioTrack::class])
class StartHarness {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val backend = BackendStub().start()
        // A second peer on loopback seeds the add-on's media, so its torrent stream plays.
        val seeder = TorrentSeeder(stubMedia())
        // A known port, so keys can type the add-on's manifest URL: http://127.0.0.1:7100/manifest.json
        val addon = AddonStub(port = System.getProperty("addonPort")?.toInt() ?: 7100, infoHash = seeder.infoHash)
        System.setProperty("dallevan.torrentPeers", "127.0.0.1:${seeder.port}")
        // A ready account, as a person who signed up earlier has; the app signs in to it through its own screens.
        backend.registerAccount(ACCOUNT, PASSWORD)
        System.setProperty("dallevan.backendUrl", backend.baseUrl)
        val out = File(System.getProperty("out") ?: "target/start").apply { mkdirs() }
        println("Backend stand-in: ${backend.baseUrl} (account $ACCOUNT / $PASSWORD)\nAdd-on stand-in manifest (install it by URL): ${addon.manifestUrl}")
        val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.mainClock.autoAdvance = false
                settle()
                shoot(scenario, out, 0, "start")
                keys.forEachIndexed { i, key ->
                    press(scenario, key)
                    settle()
                    shoot(scenario, out, i + 1, key)
                }
            }
        } finally {
            addon.stop()
            seeder.close()
            backend.stop()
        }
    }

    private fun settle() {
        // Two seconds pass before the screen is read, on the screen's clock, the system's and the wall's,
        // as between a person's presses: network answers and animations land, timers run as they would.
        repeat(20) {
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            focusTopWindow()
            Thread.sleep(100)
        }
    }

    // The shown windows, bottom first (a dialog or a popup is a window of its own): root view, its ViewRootImpl, params.
    private fun windows(): List<Triple<View, Any, WindowManager.LayoutParams>> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        fun field(name: String) = global.getDeclaredField(name).apply { isAccessible = true }.get(instance) as List<*>
        val (views, roots, params) = listOf("mViews", "mRoots", "mParams").map { ArrayList(field(it)) }
        return views.indices.map { Triple(views[it] as View, roots[it]!!, params[it] as WindowManager.LayoutParams) }
            .filter { it.first.isShown }
    }

    // The window keys go to: the topmost one that takes focus (a dialog, a focusable popup, else the activity's).
    private fun focusedWindow() = windows().last { it.third.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }

    // As the TV's window manager does, the topmost focusable window has window focus and the others lose it.
    private fun focusTopWindow() {
        val top = focusedWindow()
        windows().forEach { (view, root) ->
            if (view.hasWindowFocus() != (view === top.first)) {
                Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(view === top.first)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }

    // The compose roots in [window]'s views, in view order.
    private fun composeRoots(window: View): List<SemanticsNode> = when (window) {
        is ViewRootForTest -> listOf(window.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until window.childCount).flatMap { composeRoots(window.getChildAt(it)) }
        else -> emptyList()
    }

    private fun press(scenario: ActivityScenario<MainActivity>, key: String) {
        if (key.startsWith("text:")) {
            // Typed into the focused field of the focused window.
            val roots = composeRoots(focusedWindow().first).map { it.id }
            val inWindow = SemanticsMatcher("in the focused window") { node ->
                generateSequence(node) { it.parent }.last().id in roots
            }
            compose.onNode(isFocused() and inWindow).performTextInput(key.removePrefix("text:"))
            return
        }
        val code = when (key.uppercase()) {
            "UP" -> KeyEvent.KEYCODE_DPAD_UP
            "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
            "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
            "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
            "CENTER", "LONG_CENTER" -> KeyEvent.KEYCODE_DPAD_CENTER
            "BACK" -> KeyEvent.KEYCODE_BACK
            else -> error("Unknown key $key")
        }
        // The remote's keys come from a real (not virtual) D-pad device, as a TV's do, and go to the window that
        // has focus, through its input stages (which move focus when nothing holds it), as the system delivers them.
        fun send(action: Int, repeat: Int = 0, flags: Int = 0) = scenario.onActivity {
            val event = KeyEvent(0, 0, action, code, repeat, 0, remote.id, 0, flags, InputDevice.SOURCE_DPAD)
            shadowOf(event).setDevice(remote)
            val root = focusedWindow().second
            root.javaClass.getMethod("dispatchInputEvent", InputEvent::class.java).invoke(root, event)
        }
        send(KeyEvent.ACTION_DOWN)
        if (key.uppercase() == "LONG_CENTER") {
            compose.mainClock.advanceTimeBy(1_000)
            send(KeyEvent.ACTION_DOWN, repeat = 1, flags = KeyEvent.FLAG_LONG_PRESS)
        }
        send(KeyEvent.ACTION_UP)
        // The window manager keeps one touch mode for all windows, as the key left it (a TV's remote leaves it): a
        // window shown later (a dialog, a popup) starts in it, and so takes first focus as it would on the TV.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().setInTouchMode(focusedWindow().first.isInTouchMode) }
    }

    private fun shoot(scenario: ActivityScenario<MainActivity>, out: File, step: Int, key: String) {
        val name = "%02d-%s".format(step, key.replace(Regex("[^A-Za-z0-9]+"), "_").take(20))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Every window in order (a dialog is a window of its own), each at its place on the screen.
            val canvas = Canvas(bitmap)
            windows().forEach { (window) ->
                val at = IntArray(2).also { window.getLocationOnScreen(it) }
                canvas.save()
                canvas.translate(at[0].toFloat(), at[1].toFloat())
                window.draw(canvas)
                canvas.restore()
            }
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val text = StringBuilder()
        // Every window's compose roots in window order, popups included; the focused element is marked in the
        // window keys go to (a window behind a dialog keeps its own focus but gets no keys).
        scenario.onActivity {
            val focused = focusedWindow().first
            windows().forEach { (window) -> composeRoots(window).forEach { collect(it, text, marks = window === focused) } }
        }
        File(out, "$name.txt").writeText(text.toString())
        println("== $name ==\n$text")
    }

    private fun collect(node: SemanticsNode, into: StringBuilder, inFocus: Boolean = false, marks: Boolean = true) {
        val config = node.config
        val words = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() }
        // Lines of the focused element (and what it holds) start with "> ".
        val focused = inFocus || marks && config.getOrNull(SemanticsProperties.Focused) == true
        if (words.isNotEmpty()) into.append(if (focused) "> " else "  ").append(words.joinToString(" | ")).append('\n')
        node.children.forEach { collect(it, into, focused, marks) }
    }
}

private val remote = InputDeviceBuilder.newBuilder().setId(7).setName("Remote").setSources(InputDevice.SOURCE_DPAD).build()
private const val ACCOUNT = "tv@home.test"
private const val PASSWORD = "secret-pass"
