package com.dallevan.app.ui.detail

import com.dallevan.app.FreshViewModelFactory
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.StremioAddonProvider
import com.dallevan.app.navigation.MangoRoutes
import com.dallevan.app.ui.player.DevicePlayerPrefs
import com.dallevan.app.ui.sources.SourcesScreen
import com.dallevan.app.ui.sources.SourcesViewModel
import com.dallevan.stubs.addon.AddonStub
import com.dallevan.stubs.backend.BackendStub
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
@Config(qualifiers = "w960dp-h540dp")
class DetailScreenTest {
    private companion object {
        val CENTER = Key.DirectionCenter.keyCode
        val DOWN = Key.DirectionDown.keyCode
        val RIGHT = Key.DirectionRight.keyCode
    }

    @get:Rule val compose = createComposeRule()

    @get:Rule val viewModels = FreshViewModelFactory()
    private val backend = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val addon = AddonStub()
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()
    private val container = app.container
    private val routes = mutableListOf<String>()
    private var route by mutableStateOf("")
    private val pid = "com.dallevan.stubs.addon"

    @Before fun install() = runBlocking {
        container.addonRepository.clearAll()
        container.addonRepository.install(addon.manifestUrl)
        // The registry is process-wide: wait for this test's add-on, not an earlier test's.
        withTimeout(5_000) { ProviderRegistry.providers.first { l -> l.map { (it as StremioAddonProvider).manifestUrl } == listOf(addon.manifestUrl) } }
        Unit
    }

    @After fun stop() {
        runBlocking { container.authRepository.signOut() }
        addon.stop()
        backend.stop()
    }

    /** Shows the detail or sources screen of [route] with the route's arguments, as the graph does; navigation is recorded. */
    private fun open(start: String) {
        route = start
        compose.setContent {
            val go = { r: String -> routes += r; route = r }
            key(route) {
                if (route.startsWith("detail/")) {
                    DetailScreen({}, go, remember { DetailViewModel(app, args("detail/{providerId}/{type}/{id}")) })
                } else if (route.startsWith("sources/")) {
                    SourcesScreen({}, {}, go, remember { SourcesViewModel(app, args("sources/{providerId}/{type}/{id}/{season}/{episode}/{skipAutoSelect}")) })
                }
            }
        }
    }

    private fun args(pattern: String) = SavedStateHandle(
        pattern.split('/').zip(route.split('/')).filter { it.first.startsWith("{") }.associate { it.first.trim('{', '}') to it.second },
    )

    private fun keys(vararg codes: Long) = codes.forEach { c -> compose.onRoot().performKeyInput { pressKey(Key(c)) } }

    private fun click(description: String) = compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)

    private fun await(text: String) = compose.waitUntilAtLeastOneExists(hasText(text, substring = true), 5_000)

    @Test
    fun moviePlaysThroughItsSourcesThenStraightToTheStreamChosen() {
        val detail = MangoRoutes.detail(pid, ContentType.MOVIE, "tt9100001")
        open(detail)
        await("Harbor Lights")
        await("2019")
        await("A lighthouse keeper's last winter on the coast.")
        keys(CENTER)
        compose.runOnIdle { assertEquals(MangoRoutes.sources(pid, ContentType.MOVIE, "tt9100001"), routes.last()) }
        await("Stub 1080p")
        keys(CENTER)
        val player = compose.runOnIdle { routes.last() }
        assertTrue(player.startsWith("player/"))

        compose.runOnIdle { route = detail }
        await("Harbor Lights")
        keys(CENTER)
        compose.runOnIdle { assertEquals(player, routes.last()) }
    }

    @Test
    fun smartSourcePickingWithPlusPlaysTheBestStreamAndOffShowsTheList() {
        backend.registerAccount("plus@home.test", "plus-pass")
        backend.setPaid("plus@home.test")
        runBlocking {
            container.authRepository.login("plus@home.test", "plus-pass").getOrThrow()
            withTimeout(5_000) { container.plusRepository.status.first { it.active } }
        }
        DevicePlayerPrefs.setSmartSourcePicking(app, true)
        open(MangoRoutes.detail(pid, ContentType.MOVIE, "tt9100002"))
        await("Steel Horizon")
        keys(CENTER)
        // The player's route draws nothing here: the title goes once the best stream is chosen.
        compose.waitUntilDoesNotExist(hasText("Steel Horizon", substring = true), 5_000)
        assertTrue(routes.last().startsWith("player/"))

        DevicePlayerPrefs.setSmartSourcePicking(app, false)
        compose.runOnIdle { route = MangoRoutes.detail(pid, ContentType.MOVIE, "tt9100004") }
        await("Paper Kites")
        keys(CENTER)
        await("Stub 1080p")
        compose.runOnIdle { assertTrue(routes.last().startsWith("sources/")) }
    }

    @Test
    fun aTrailerIdShowsTheReleaseDateAndTrailerOpensYouTube() {
        open(MangoRoutes.detail(pid, ContentType.MOVIE, "tt9100003"))
        await("Oct 20, 2017")
        compose.onNodeWithText("Trailer").performSemanticsAction(SemanticsActions.OnClick)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.youtube.com/watch?v=qL3dgR8pWm0", intent.dataString)
    }

    @Test
    fun myListTogglePersistsAndLikeAsksForPlusWithoutIt() {
        backend.registerAccount("viewer@home.test", "viewer-pass")
        runBlocking {
            container.authRepository.login("viewer@home.test", "viewer-pass").getOrThrow()
            withTimeout(5_000) { container.plusRepository.status.first { it.paywall } }
        }
        open(MangoRoutes.detail(pid, ContentType.MOVIE, "tt9100003"))
        await("The Quiet Ledger")
        click("More options")
        click("Add to Watchlist")
        compose.waitUntilExactlyOneExists(hasContentDescription("Remove from Watchlist"), 5_000)
        assertTrue(runBlocking { container.myListRepository.items.first() }.any { it.id == "tt9100003" })

        click("Like (Plus)")
        await("Rate movies to tune your Home row.")
        assertTrue(container.feedbackRepository.entries.value.isEmpty())
    }

    @Test
    fun seriesShowsItsSeasonsAndAnEpisodeOpensItsSources() {
        open(MangoRoutes.detail(pid, ContentType.TV_SHOW, "tt9200001"))
        await("Valley Station")
        await("Season 1")
        await("3 Episodes")
        // From Play: down to the season pills, season 2, down to its episodes, episode 2.
        keys(DOWN, RIGHT, CENTER)
        await("2 Episodes")
        keys(DOWN, RIGHT, CENTER)
        compose.runOnIdle { assertEquals(MangoRoutes.sources(pid, ContentType.TV_SHOW, "tt9200001", 2, 2), routes.last()) }
        await("Valley Station 1080p")
    }
}
