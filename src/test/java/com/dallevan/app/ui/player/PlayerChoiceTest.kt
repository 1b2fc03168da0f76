/*
 * Plays one stream in PlayerScreen with a stub add-on and backend, then chooses VLC from the
 * player menu. It checks that the choice is stored per title in DevicePlayerPrefs, that playback
 * progresses, and that a pause records a continue-watching position. Choosing another app must
 * then send an ACTION_VIEW intent carrying the stream URL. The stream reaches PlayerViewModel
 * through StreamHandoff, found by the streamId in its saved-state args. advance moves the compose
 * clock and the paused main looper together in 50 ms steps; until mixes that with real sleeps.
 */
package com.dallevan.app.ui.player

import com.dallevan.app.FreshViewModelFactory
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.player.StreamHandoff
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.stubs.addon.AddonStub
import com.dallevan.stubs.backend.BackendStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlayerChoiceTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val viewModels = FreshViewModelFactory()
    /**
     * Started when the test instance is built, so each test gets its own backend.
     */
    private val backend = BackendStub().start()
    private val addon = AddonStub()
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()

    /**
     * Signs out through the coordinator before the servers it talks to are stopped.
     */
    @After fun stop() {
        runBlocking { app.container.accountSwitchCoordinator.signOut() }
        addon.stop()
        backend.stop()
    }

    /**
     * ms / 50 is integer division: advance(50) makes one step, and advance(120) makes two steps
     * (100 ms), dropping the remainder.
     */
    private fun advance(ms: Long) = repeat((ms / 50).toInt()) {
        compose.mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun until(done: () -> Boolean) {
        // Virtual time for the player, and some real time for the stub servers and IO threads.
        repeat(600) { if (done()) return; advance(50); Thread.sleep(20) }
        error("timed out")
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun vlcChosenForATitlePlaysReportsAndIsRememberedThenAnotherAppGetsTheStream() {
        // Set before login so auth requests go to this backend.
        System.setProperty("dallevan.backendUrl", backend.baseUrl)
        backend.registerAccount("vlc@example.com", "secret-pass")
        runBlocking {
            app.container.authRepository.login("vlc@example.com", "secret-pass").getOrThrow()
            app.container.addonRepository.clearAll()
            app.container.addonRepository.install(addon.manifestUrl)
        }
        // Waits until the installed add-on shows up as an active provider.
        until { ProviderRegistry.activeProviders().isNotEmpty() }
        // Another video player app is installed.
        val other = ComponentName("org.example.videoplayer", "org.example.videoplayer.Play")
        // Gives the package manager an activity that accepts ACTION_VIEW for http video, so
        // another app can be resolved for the stream URL.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(other)
            addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addDataType("video/*") })
        }
        val url = "${addon.baseUrl}/media/sample.mp4"
        // The stream id is the add-on id, a bar, then the URL; args pass the same id as streamId.
        val stream = Stream(id = "com.dallevan.stubs.addon|$url", provider = "Stub Add-on", name = "Stub 1080p", url = url)
        // Put before the view model is built, since the args carry only the stream id.
        StreamHandoff.put(stream)
        // Args are strings, so a movie's missing season and episode are the text "null".
        val args = mapOf("providerId" to "com.dallevan.stubs.addon", "type" to "MOVIE", "id" to "tt9100001", "season" to "null", "episode" to "null", "streamId" to stream.id)
        val vm = PlayerViewModel(app, SavedStateHandle(args))
        compose.setContent { PlayerScreen(onBack = {}, onChangeSource = { _, _ -> }, model = vm) }

        // A known duration means the media has loaded.
        until { app.container.playbackService.state.value.durationMs != null }
        // The Up key brings up the controls, where the "Choose player" button lives.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        compose.onNodeWithContentDescription("Choose player").performSemanticsAction(SemanticsActions.OnClick)
        tap("VLC")
        // The choice is stored against the view model's titleKey.
        assertEquals(PreferredPlayer.VLC, DevicePlayerPrefs.playerFor(app, vm.titleKey))

        // VLC (the stand-in here) plays; pausing reports the position.
        val service = app.container.playbackService
        // Plays past 10 s so the position reported on pause can be checked against that mark.
        until { service.state.value.isPlaying && (service.state.value.positionMs ?: 0L) > 10_000L }
        service.pause()
        // A movie's position is looked up with null season and episode.
        until { (app.container.continueWatchingRepository.cachedPosition("com.dallevan.stubs.addon", "tt9100001", null, null) ?: 0L) > 10_000L }

        // A Down key, then the Player entry and its "Another app" choice.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        tap("Player")
        tap("Another app")
        // Robolectric records the intent the app started instead of launching it.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(url, sent.dataString)

    }
}
