/*
 * Runs the browse screens against a stub add-on installed before each test. The tests check
 * paging, genre filtering, Newest sorting, detail navigation, the streaming-service page with the
 * backend's top ten, the redirect to home when no provider offers a service, and retry after
 * add-on errors. Navigation requests are not performed; they are appended to routes and asserted.
 * One test calls StreamingViewModel.load directly to check that an older load finishing late adds
 * nothing once a newer load has completed.
 */
package com.dallevan.app.ui.browse

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.navigation.MangoRoutes
import com.dallevan.stubs.addon.AddonStub
import com.dallevan.stubs.backend.BackendStub
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class BrowseScreensTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()
    private val backend = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val addon = AddonStub()
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()
    private val routes = mutableListOf<String>()

    @Before fun install() = runBlocking {
        app.container.addonRepository.install(addon.manifestUrl)
        withTimeout(10_000) { ProviderRegistry.providers.first { it.isNotEmpty() } }
        Unit
    }

    @After fun stop() {
        runBlocking { app.container.accountSwitchCoordinator.signOut() }
        addon.stop()
        backend.stop()
    }

    private fun movies() = compose.setContent { MoviesScreen({ routes += it }) }

    private fun streaming(service: String) = compose.setContent {
        // remember keeps a single view model across recompositions. The service reaches it through
        // the "service" key of the saved-state handle.
        StreamingScreen({ routes += it }, remember { StreamingViewModel(app, SavedStateHandle(mapOf("service" to service))) })
    }

    /**
     * Matches at least one node because a title may appear in more than one row.
     */
    private fun await(title: String) = compose.waitUntilAtLeastOneExists(hasContentDescription(title), 10_000)

    private fun click(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)

    /**
     * This is the card's left edge in root coordinates. A smaller value means the card sits
     * earlier in its horizontal row.
     */
    private fun x(title: String) = compose.onNodeWithContentDescription(title).fetchSemanticsNode().boundsInRoot.left

    @Test
    fun moviesShowTheAddonsMoviesNarrowByGenreAskForTheNextPageAndOpenDetail() {
        movies()
        await("Harbor Lights")
        // A request for skip=100 shows the screen asked the add-on for the page after the first.
        compose.waitUntil(10_000) { addon.requests.any { "/stub-movie/skip=100" in it } }
        click(compose.onNodeWithText("All genres"))
        click(compose.onNodeWithText("Comedy"))
        // Harbor Lights disappearing confirms the Comedy filter was applied before Paper Kites is
        // checked.
        compose.waitUntilDoesNotExist(hasContentDescription("Harbor Lights"), 10_000)
        await("Paper Kites")
        click(compose.onNodeWithContentDescription("Paper Kites"))
        assertEquals(MangoRoutes.detail("com.dallevan.stubs.addon", ContentType.MOVIE, "tt9100004"), routes.last())
    }

    @Test
    fun tvShowsShowTheAddonsSeries() {
        compose.setContent { TvShowsScreen({ routes += it }) }
        await("Valley Station")
        // Harbor Lights is one of the add-on's movies, so the series screen must not show it.
        assertTrue(compose.onAllNodes(hasContentDescription("Harbor Lights")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun animeShowsTheAddonsAnime() {
        compose.setContent { AnimeScreen({ routes += it }) }
        await("Lantern Spirits")
    }

    @Test
    fun newestSortOrdersByYear() {
        movies()
        await("Night Shift Heroes")
        // Harbor Lights comes first in the default order, and Newest must reverse this pair.
        assertTrue(x("Harbor Lights") < x("Night Shift Heroes"))
        click(compose.onNodeWithText("Newest"))
        compose.waitForIdle()
        assertTrue(x("Night Shift Heroes") < x("Harbor Lights"))
    }

    @Test
    fun servicePageShowsTheBackendTopTenBesideTheAddonsTitles() {
        backend.registerAccount("viewer@browse.test", "viewer-pass")
        // Signs in before the screen is shown, so the service page loads while a session exists.
        runBlocking { app.container.authRepository.login("viewer@browse.test", "viewer-pass").getOrThrow() }
        streaming("netflix")
        compose.waitUntilAtLeastOneExists(hasText("Top 10 Today"), 10_000)
        await("Quiet Harbor")
        await("Harbor Lights")
    }

    @Test
    fun aServiceLoadThatAReloadOvertakesAddsNothing() = runBlocking {
        // The stub add-on is the only active provider.
        val addonProvider = ProviderRegistry.activeProviders().single()
        val gate = CompletableDeferred<Unit>()
        // Delegates everything to the add-on provider except getServiceItems, which suspends until
        // gate completes.
        val held = object : CatalogProvider by addonProvider {
            override suspend fun getServiceItems(service: String) = gate.await().let { addonProvider.getServiceItems(service) }
        }
        val model = StreamingViewModel(app, SavedStateHandle(mapOf("service" to "prime")))
        val overtaken = launch { model.load(listOf(held)) }
        // yield lets the first load start and suspend on the gate before the second load runs.
        yield()
        model.load(listOf(addonProvider))
        // The gate is released only after the second load has finished, so the held load completes
        // last.
        gate.complete(Unit)
        overtaken.join()
        val ids = (model.uiState.value as RowsBrowseUiState.Loaded).sections.single().items.map { it.id }
        // The held load would add its items after the second load's. Sorting compares only which
        // ids are present, so a late append or duplicates would fail the check.
        assertEquals(listOf("tt9100002", "tt9100005", "tt9200002"), ids.sorted())
    }

    @Test
    fun aServiceNoProviderOffersGoesHome() {
        streaming("hulu")
        // No provider offers this service, so the screen's only navigation must be a single "home"
        // route.
        compose.waitUntil(10_000) { routes == listOf("home") }
    }

    @Test
    fun anAddonErrorShowsTheErrorStateAndRetryReloads() {
        // While failWith is 500 the add-on stub fails requests, so the screen shows its error
        // state. It is cleared before Try Again so the reload succeeds.
        addon.failWith = 500
        movies()
        compose.waitUntilAtLeastOneExists(hasText("Try Again"), 10_000)
        addon.failWith = null
        click(compose.onNodeWithText("Try Again"))
        await("Harbor Lights")
    }
}
