/*
 * Launches MainActivity with a TV configuration, signed in to a stub account that has no Plus,
 * with only the stub add-on installed. It then opens detail pages by sending D-pad key events from
 * Home's first row. The tests cover smart source picking with and without Plus, the release date
 * and the Trailer intent, the watchlist toggle and the Plus gate on Like, and navigation from
 * season to episode to the stream request. keys dispatches each code as a key down and key up
 * through the activity and waits for idle after each key. open must run before keys because it
 * assigns scenario.
 */
package com.dallevan.app.ui.detail

import com.dallevan.app.FreshViewModelFactory
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.MainActivity
import com.dallevan.app.ui.player.DevicePlayerPrefs
import com.dallevan.stubs.addon.AddonStub
import com.dallevan.stubs.backend.BackendStub
import java.net.URLDecoder
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class DetailScreenTest {
    private companion object {
        const val CENTER = KeyEvent.KEYCODE_DPAD_CENTER
        const val DOWN = KeyEvent.KEYCODE_DPAD_DOWN
        const val RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT
    }

    @get:Rule val compose = createEmptyComposeRule()

    @get:Rule val viewModels = FreshViewModelFactory()
    private val backend = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val addon = AddonStub()
    private val container = ApplicationProvider.getApplicationContext<DalleVanApplication>().container
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun signIn() = runBlocking {
        backend.registerAccount("viewer@home.test", "viewer-pass")
        container.authRepository.login("viewer@home.test", "viewer-pass").getOrThrow()
        container.addonRepository.clearAll()
        container.addonRepository.install(addon.manifestUrl)
        // Waits until the Plus status reports the paywall, so each test starts knowing the account
        // is unpaid.
        withTimeout(10_000) { container.plusRepository.status.first { it.paywall } }
        Unit
    }

    @After fun stop() {
        // scenario is only assigned by open, so a test that fails earlier would otherwise throw
        // here.
        if (::scenario.isInitialized) scenario.close()
        runBlocking { container.accountSwitchCoordinator.signOut() }
        addon.stop()
        backend.stop()
    }

    /** Opens the card [n] places right of the first on Home's first row (past the streaming tiles; a movie, a series, a movie). */
    private fun open(n: Int) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntilAtLeastOneExists(hasText("Popular Movies"), 10_000)
        // The spread operator inlines n RIGHT codes. For example, open(2) sends DOWN, DOWN, DOWN,
        // RIGHT, RIGHT, CENTER, which per the comment above reaches the second movie.
        keys(DOWN, DOWN, DOWN, *IntArray(n) { RIGHT }, CENTER)
        // "Popular Movies" disappearing shows Home was left for the detail page.
        compose.waitUntilDoesNotExist(hasText("Popular Movies"), 10_000)
    }

    private fun keys(vararg codes: Int) = codes.forEach { code ->
        scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        // Waiting after each key lets focus and recomposition settle before the next key is sent.
        compose.waitForIdle()
    }

    private fun click(description: String) = compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)

    private fun await(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 10_000)

    @Test
    fun smartSourcePickingShowsTheListWithoutPlusAndWithPlusPlaysTheBestStream() {
        // Enabled before open launches the activity, so the detail page starts with smart picking
        // on.
        DevicePlayerPrefs.setSmartSourcePicking(ApplicationProvider.getApplicationContext(), true)
        open(2)
        await("The Quiet Ledger")
        keys(CENTER)
        // Without Plus, the source list appears and shows the stub's stream instead of playback
        // starting.
        await("Stub 1080p")
        keys(KeyEvent.KEYCODE_BACK)
        backend.setPaid("viewer@home.test")
        // Refreshing after marking the account paid updates the Plus status without relaunching
        // the activity.
        runBlocking { container.plusRepository.refresh() }
        await("The Quiet Ledger")
        keys(CENTER)
        // Straight to the player, which plays (its clock moves with the main looper's).
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); container.playbackService.state.value.durationMs != null }
    }

    @Test
    fun aTrailerIdShowsTheReleaseDateAndTrailerOpensYouTube() {
        open(2)
        await("Oct 20, 2017")
        compose.onNodeWithText("Trailer").performSemanticsAction(SemanticsActions.OnClick)
        // Robolectric records the activities the application starts. nextStartedActivity returns
        // the first recorded one.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<DalleVanApplication>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.youtube.com/watch?v=qL3dgR8pWm0", intent.dataString)
    }

    @Test
    fun myListTogglePersistsAndLikeAsksForPlusWithoutIt() {
        open(2)
        await("The Quiet Ledger")
        click("More options")
        click("Add to Watchlist")
        compose.waitUntilExactlyOneExists(hasContentDescription("Remove from Watchlist"), 10_000)
        // tt9100003 is the id of the movie that open(2) opens, and the toggle must also appear in
        // the stored watchlist.
        assertTrue(runBlocking { container.myListRepository.items.first() }.any { it.id == "tt9100003" })

        click("Like (Plus)")
        await("Rate movies to tune your Home row.")
        // With no Plus, the Like press only shows the prompt and stores no feedback.
        assertTrue(container.feedbackRepository.entries.value.isEmpty())
    }

    @Test
    fun seriesShowsItsSeasonsAndAnEpisodeOpensItsSources() {
        open(1)
        await("Valley Station")
        await("Season 1")
        // Season 1 is the season shown at first, listing three episodes.
        await("3 Episodes")
        // Season 2's pill, then down to its episodes, episode 2.
        compose.onNodeWithText("2").performSemanticsAction(SemanticsActions.RequestFocus)
        keys(CENTER)
        await("2 Episodes")
        keys(DOWN, RIGHT, CENTER)
        await("Valley Station 1080p")
        // The request path is URL-decoded before comparing. It names the series id, season 2 and
        // episode 2.
        assertTrue(addon.requests.any { URLDecoder.decode(it, "UTF-8") == "/stream/series/tt9200001:2:2.json" })
    }
}
