/*
 * Shows SourcesScreen for an AddonStub title, using a SourcesViewModel built over a
 * SavedStateHandle that holds the screen's navigation arguments as strings. Before each test the
 * add-on is installed and the test waits until the registry holds exactly that add-on. The third
 * callback of the screen records the player route in opened, so tests can read what auto-select
 * chose. The sort test skips the screen and checks SourcesUiState with streams it builds itself.
 */
package com.dallevan.app.ui.sources

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Stream
import com.dallevan.app.data.model.StreamLookup
import com.dallevan.app.data.model.StreamReport
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.StremioAddonProvider
import com.dallevan.app.navigation.MangoRoutes
import com.dallevan.stubs.addon.AddonStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SourcesScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()
    /**
     * The stub's server starts when the test class is built.
     */
    private val addon = AddonStub()
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()
    /**
     * Stays null until the screen asks to open the player.
     */
    private var opened: String? = null

    @Before fun install() = runBlocking {
        app.container.addonRepository.clearAll()
        app.container.addonRepository.install(addon.manifestUrl)
        // The registry is process-wide: wait for this test's add-on, not an earlier test's.
        withTimeout(10_000) { ProviderRegistry.providers.first { l -> l.map { (it as StremioAddonProvider).manifestUrl } == listOf(addon.manifestUrl) } }
        // JUnit 4 needs @Before methods to return void, so the block ends in Unit instead of the
        // provider list.
        Unit
    }

    @After fun stop() = addon.stop()

    private fun open(id: String, auto: Boolean) {
        // Every value is a string, "null" included, as navigation would pass it; auto controls
        // whether the best stream is opened without a choice.
        val args = mapOf(
            "providerId" to "com.dallevan.stubs.addon", "type" to "MOVIE", "id" to id,
            "season" to "null", "episode" to "null", "skipAutoSelect" to "false", "auto" to "$auto",
        )
        compose.setContent { SourcesScreen({}, {}, { opened = it }, SourcesViewModel(app, SavedStateHandle(args))) }
    }

    @Test
    fun autoSelectOpensThePlayerWithTheBestStream() {
        open("tt9100001", auto = true)
        compose.waitUntil(10_000) { opened != null }
        // Of the title's two streams, the 1080p one (the torrent names no quality).
        val streamId = "com.dallevan.stubs.addon|${addon.baseUrl}/media/sample.mp4?id=tt9100001"
        assertEquals(MangoRoutes.player("com.dallevan.stubs.addon", ContentType.MOVIE, "tt9100001", null, null, streamId), opened)
        // Opening the stream also stores it as the title's last source.
        assertEquals(streamId, app.container.lastSourceRepository.findLastStreamId("com.dallevan.stubs.addon", "tt9100001", ContentType.MOVIE, null, null))
    }

    @Test
    fun aTitleTheAddonHasNoStreamsForShowsTheEmptyState() {
        // An id the add-on has no streams for ends in the empty state.
        open("tt0000001", auto = true)
        compose.waitUntilExactlyOneExists(hasText("No sources found for this title."), 10_000)
        compose.waitUntilExactlyOneExists(hasText("Try Again"), 10_000)
        // With nothing to choose, auto-select does not open the player.
        assertEquals(null, opened)
    }

    @Test
    fun streamsSortByQualitySeedersOrSize() {
        // Each description gives seeders after 👤 and size after 💾.
        val a = Stream(id = "a", name = "720p", description = "👤 90 💾 700 MB")
        val b = Stream(id = "b", name = "2160p", description = "👤 5 💾 18.2 GB")
        val c = Stream(id = "c", name = "1080p", description = "👤 40 💾 25 GB")
        fun state(sort: SourceSort) = SourcesUiState(listOf(StreamReport("Add-on", listOf(a, b, c), StreamLookup.Ok(3))), sort)
        // By quality, 2160p beats 1080p, which beats 720p.
        assertEquals(listOf(b, c, a), state(SourceSort.QUALITY).streams)
        // By seeders, 90 beats 40, which beats 5.
        assertEquals(listOf(a, c, b), state(SourceSort.SEEDERS).streams)
        // By size, 25 GB beats 18.2 GB, which beats 700 MB.
        assertEquals(listOf(c, b, a), state(SourceSort.SIZE).streams)
        // Auto-select takes the best by quality whatever the sort.
        assertEquals("b", state(SourceSort.SEEDERS).recommendedId)
    }
}
