/*
 * Drives PlayerScreen end to end on a 960×540 dp landscape TV configuration, with
 * ClockedAudioTrack as the AudioTrack shadow. setUp points the app at a BackendStub, signs in,
 * installs only the AddonStub, and waits until it is the single active provider. It then composes
 * PlayerScreen for whichever view model `model` holds. Tests open a view model directly through
 * open(), or drive MainActivity with D-pad keys through sources(). advance moves the screen clock,
 * the main looper and real time together. until polls with advance, while position, travelled and
 * playing read the shared playbackService state.
 */
package com.dallevan.app.ui.player

import com.dallevan.app.FreshViewModelFactory
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_DPAD_CENTER as CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN as DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT as RIGHT
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.MainActivity
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.player.StreamHandoff
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.ui.plus.AFTER_WATCH_ASK
import com.dallevan.stubs.addon.AddonStub
import com.dallevan.stubs.addon.stubMedia
import com.dallevan.stubs.backend.BackendStub
import com.dallevan.stubs.backend.historyOf
import com.dallevan.stubs.harness.ClockedAudioTrack
import com.dallevan.stubs.torrent.TorrentSeeder
import java.time.Duration
import kotlinx.coroutines.runBlocking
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

/**
 * Registered in setUp; the backend's history for it is what the progress test reads.
 */
private const val EMAIL = "viewer@example.com"

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television", shadows = [ClockedAudioTrack::class])
class PlayerScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule val viewModels = FreshViewModelFactory()
    private val backend = BackendStub().start()
    // Its torrent stream is the stub media's torrent (a seeder of the same bytes has the same hash).
    private val addon = AddonStub(infoHash = TorrentSeeder(stubMedia(), seed = false).use { it.infoHash })
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()
    /**
     * Held in Compose state, so assigning it recomposes the content set in setUp; null shows no
     * player.
     */
    private var model by mutableStateOf<PlayerViewModel?>(null)
    /**
     * Each (season, episode) pair the screen passes to onChangeSource, in order.
     */
    private val sourceChanges = mutableListOf<Pair<Int?, Int?>>()

    @Before fun setUp() {
        System.setProperty("dallevan.backendUrl", backend.baseUrl)
        backend.registerAccount(EMAIL, "secret-pass")
        runBlocking {
            app.container.authRepository.login(EMAIL, "secret-pass").getOrThrow()
            app.container.addonRepository.clearAll()
            app.container.addonRepository.install(addon.manifestUrl)
        }
        // singleOrNull demands exactly one provider and that it is the stub; any leftover add-on
        // keeps this waiting until it times out.
        until { ProviderRegistry.activeProviders().singleOrNull()?.let { it.id == "com.dallevan.stubs.addon" } == true }
        compose.setContent {
            // key(it) gives each new view model a fresh composition instead of reusing the
            // previous player's state. Back sets model to null, which removes the screen.
            model?.let { key(it) { PlayerScreen(onBack = { model = null }, onChangeSource = { s, e -> sourceChanges += s to e }, model = it) } }
        }
    }

    @After fun stop() {
        runBlocking { app.container.accountSwitchCoordinator.signOut() }
        addon.stop()
        backend.stop()
    }

    /** Lets [ms] pass on the screen's and the player's clocks, and in real time (the player's audio clock reads it). */
    private fun advance(ms: Long) = repeat((ms / 50).toInt()) {
        // Each 50 ms step also sleeps 50 ms of real time, so advance(5_000) takes about five
        // wall-clock seconds.
        compose.mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }

    private fun until(done: () -> Boolean) {
        // 600 rounds of 50 ms gives up to 30 s on every clock before failing.
        repeat(600) { if (done()) return; advance(50) }
        error("timed out")
    }

    /**
     * Season and episode are interpolated into strings, so null becomes "null".
     */
    private fun open(type: String, id: String, season: Int?, episode: Int?, file: String = "sample.mp4"): PlayerViewModel {
        val url = "${addon.baseUrl}/media/$file"
        val stream = Stream(id = "com.dallevan.stubs.addon|$url", provider = "Stub Add-on", name = "Stub 1080p", url = url)
        StreamHandoff.put(stream)
        val args = mapOf("providerId" to "com.dallevan.stubs.addon", "type" to type, "id" to id, "season" to "$season", "episode" to "$episode", "streamId" to stream.id)
        // Assigning model shows the screen for this view model.
        return PlayerViewModel(app, SavedStateHandle(args)).also { model = it }
    }

    // The TV layout overflows the test screen, so buttons are pressed through their click action.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * A missing position reads as 0.
     */
    private fun position() = app.container.playbackService.state.value.positionMs ?: 0L

    /**
     * Distance played over ms. At normal speed, advance(5_000) should give close to 5 000.
     */
    private fun travelled(ms: Long): Long = position().let { from -> advance(ms); position() - from }

    private fun playing() = app.container.playbackService.state.value.isPlaying

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** In the app: Home -> past the streaming tiles -> Harbor Lights (the first row's seventh card) -> Play -> its sources. */
    private fun sources() = ActivityScenario.launch(MainActivity::class.java).also { scenario ->
        until { shown("Popular Movies") }
        keys(scenario, DOWN, DOWN, DOWN, *IntArray(6) { RIGHT }, CENTER)
        // The detail page is open once the title is shown and the home row is gone.
        until { shown("Harbor Lights") && !shown("Popular Movies") }
        // The second Center presses Play, which opens the source list.
        keys(scenario, CENTER)
        until { shown("Harbor Lights torrent") }
    }

    /**
     * Each code is sent as a key down and a key up, then the screen idles, so focus has moved
     * before the next key.
     */
    private fun keys(scenario: ActivityScenario<MainActivity>, vararg codes: Int) = codes.forEach { code ->
        scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        compose.waitForIdle()
    }

    @Test
    fun playsReportsProgressAndResumesAfterBack() {
        val scenario = sources()
        // Center picks the focused source.
        keys(scenario, CENTER)
        until { playing() }
        // Over 5 s, playback must cover more than 3 s.
        assertTrue(travelled(5_000) > 3_000L)
        // The first report comes 4 s into playback: to the account and to continue watching.
        until { backend.historyOf(EMAIL).isNotEmpty() && app.container.continueWatchingRepository.entries.value.isNotEmpty() }
        assertEquals("Harbor Lights", app.container.continueWatchingRepository.entries.value.single().title)
        // Plays 3 s more before leaving, so the saved position clears the 7 s the resume check
        // expects.
        advance(3_000)
        // Leaving the player after a watch brings the after-watch Plus ask; then the title resumes the stream chosen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { shown(AFTER_WATCH_ASK.headline) }
        // Dismissing the ask returns to the detail page, whose Resume entry restarts playback.
        compose.onNodeWithText("Not now").tap()
        compose.onNodeWithText("Resume").tap()
        until { playing() }
        assertTrue(position() > 7_000L)
    }

    @Test
    fun torrentStreamChosenInSourcesGoesThroughItsStagesThenPlays() = TorrentSeeder(stubMedia()).use { seeder ->
        System.setProperty("dallevan.torrentPeers", "127.0.0.1:${seeder.port}")
        try {
            // The stream has only the info hash: the player can play nothing but the engine's loopback URL.
            keys(sources(), DOWN, CENTER)
            // The stages are drawn as the engine reaches them; a short one can fall between two frames.
            val stages = listOf("Starting torrent", "Looking for peers", "Fetching torrent info", "Buffering")
            val seen = mutableListOf<Int>()
            until {
                // Appends each stage index the first time its text is on screen, so seen records
                // the order stages were first drawn; the poll ends when playback starts.
                stages.indices.filterTo(seen) { it !in seen && compose.onAllNodesWithText(stages[it], substring = true).fetchSemanticsNodes().isNotEmpty() }
                playing()
            }
            // Stages may be skipped, but at least one must be seen, and none may come before an
            // earlier one in the list.
            assertTrue("$seen", seen.isNotEmpty() && seen == seen.sorted())
            // 3 s of clock must move playback more than 2 s.
            assertTrue(travelled(3_000) > 2_000L)
        } finally {
            System.clearProperty("dallevan.torrentPeers")
        }
    }

    @Test
    fun menusSwitchAudioSubtitlesAndSpeed() {
        val vm = open("MOVIE", "tt9100002", null, null)
        // Waits for this title's two audio tracks to be listed.
        until { playing() && vm.audioTracks.value.size == 2 }
        // Up shows the controls holding the Audio, Subtitles and settings buttons.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        compose.onNodeWithContentDescription("Audio").tap()
        compose.onNodeWithText("English").assertExists()
        compose.onNodeWithText("French").tap()
        // The player switches tracks asynchronously, so the selection is polled.
        until { vm.audioTracks.value.single { it.isSelected }.label == "French" }

        compose.onNodeWithContentDescription("Subtitles").tap()
        compose.onNodeWithText("English").assertExists()
        compose.onNodeWithText("Off").tap()
        until { vm.subtitleTracks.value.single { it.isSelected }.label == "Off" }

        // Baseline distance at normal speed.
        val normal = travelled(2_000)
        compose.onNodeWithContentDescription("Player settings").tap()
        compose.onNodeWithText("Playback speed · Normal").tap()
        compose.onNodeWithText("1.5x").tap()
        // Lets the speed change take effect before measuring.
        advance(500)
        // At 1.5x, 2 s of clock should cover about 1.5 times the baseline; the 1.3 factor leaves
        // room for timing jitter.
        assertTrue(travelled(2_000) > normal * 1.3)
    }

    @Test
    fun addonSubtitleChosenInTheMenuBecomesTheSelectedTextTrackInPlace() {
        val vm = open("MOVIE", "tt9100001", null, null)
        // Two subtitle tracks must be listed before the menu is opened.
        until { playing() && vm.subtitleTracks.value.size == 2 }
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        compose.onNodeWithContentDescription("Subtitles").tap()
        // The add-on's subtitle entry may appear in the menu after it opens.
        until { shown("English · Stub Add-on") }
        // Position just before the add-on subtitle is chosen.
        val at = position()
        compose.onNodeWithText("English · Stub Add-on").tap()
        until { vm.subtitleTracks.value.singleOrNull { it.isSelected }?.label == "English · Stub Add-on" && playing() }
        // A position no lower than before shows the track was added without restarting the stream.
        assertTrue("$at -> ${position()}", position() >= at)
    }

    @Test
    fun failingStreamShowsErrorThenRetryAndChangeSourceAct() {
        // The add-on does not serve missing.mp4 yet, so loading fails.
        val vm = open("MOVIE", "tt9100003", null, null, file = "missing.mp4")
        until { shown("Unable to play this source") }
        compose.onNodeWithText("Change Source").tap()
        // A movie asks for a new source with null season and episode.
        assertEquals(listOf<Pair<Int?, Int?>>(null to null), sourceChanges)
        // The same URL now serves media, so retrying the same stream can succeed.
        addon.putMedia("missing.mp4", stubMedia())
        compose.onNodeWithText("Try Again").tap()
        until { playing() }
    }

    @Test
    fun unknownTitleShowsTheErrorScreenWithSourceChange() {
        // An id the stub add-on does not know.
        open("MOVIE", "tt0000404", null, null)
        until { shown("Couldn't load this title. Check your add-ons and try again.") }
        compose.onNodeWithText("Choose a Different Source").tap()
        assertEquals(listOf<Pair<Int?, Int?>>(null to null), sourceChanges)
    }

    @Test
    fun autoplayStartsTheNextEpisodeAtTheEnd() {
        // Season 1, episode 1 of a series.
        val vm = open("TV_SHOW", "tt9200001", 1, 1)
        until { playing() }
        until { shown("Up next in 1") }
        // The countdown hands over, and the next stream is found before the screen draws another frame.
        while (vm.currentEpisode != 2) compose.mainClock.advanceTimeBy(1, ignoreFrameDuration = true)
        // Idles up to 500 times while the state is not Ready; once it is Ready, the remaining
        // rounds do nothing.
        repeat(500) { if (vm.uiState.value !is PlayerScreenUiState.Ready) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        until { playing() }
        val ready = vm.uiState.value as PlayerScreenUiState.Ready
        assertEquals(2, ready.episode?.episodeNumber)
        // The card has left, and the second episode's own stream plays from its start.
        assertEquals(0, compose.onAllNodesWithText("Up next in", substring = true).fetchSemanticsNodes().size)
        // The second episode's URL carries the title id, season and episode joined by colons and
        // percent-encoded.
        assertEquals("${addon.baseUrl}/media/sample.mp4?id=tt9200001%3A1%3A2", ready.stream.url)
        // Under 4 s shows the new episode started from its beginning rather than from where
        // episode 1 ended.
        assertTrue(position() < 4_000)
    }
}
