/*
 * Tests SearchScreen with its own SearchViewModel against an AddonStub installed as a provider. It
 * covers matches split into movies and TV shows that open a detail route, and a failing add-on
 * that yields "No results". It also covers recent searches being added, removed by long press, and
 * cleared. open waits until ProviderRegistry lists the stub's manifest before it builds the model,
 * clears stored recents, and records each route the screen navigates to. type enters text the way
 * a remote does, then runs the paused main looper past the typing pause; until steps frames while
 * polling.
 */
package com.dallevan.app.ui.search

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.ContentType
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class SearchScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()
    private val addon = AddonStub()
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()
    private val routes = mutableListOf<String>()
    private lateinit var model: SearchViewModel

    @Before fun open() {
        runBlocking {
            app.container.addonRepository.install(addon.manifestUrl)
            // Every provider is read as a StremioAddonProvider. The wait ends once one has this
            // stub's manifest URL, so searches reach it.
            withTimeout(10_000) { ProviderRegistry.providers.first { p -> p.any { (it as StremioAddonProvider).manifestUrl == addon.manifestUrl } } }
        }
        model = SearchViewModel(app)
        // Clears recent searches stored by other tests, which would otherwise be on screen.
        model.clearRecents()
        compose.setContent { SearchScreen({ routes += it }, model) }
    }

    @After fun stop() = addon.stop()

    /**
     * The field is found by this placeholder text before anything is typed.
     */
    private val PLACEHOLDER = "Enter title, actor, genre"

    /** OK on the field starts typing, as on the remote. */
    private fun type(query: String) {
        // Click, then Enter as the remote's OK; the node with a set-text action then takes the
        // query.
        compose.onNodeWithText(PLACEHOLDER, useUnmergedTree = true).performClick()
        compose.onNodeWithText(PLACEHOLDER, useUnmergedTree = true).performKeyInput { pressKey(Key.Enter) }
        compose.onNode(hasSetTextAction()).performTextInput(query)
        // The search starts once typing pauses: let the paused main looper's clock pass that pause.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /** Idles the app between checks of [done], a frame on (not from inside waitUntil's check, which can fall in a layout pass). */
    private fun until(done: () -> Boolean) {
        // Each of up to 300 rounds idles, checks, moves one frame and sleeps 30 ms, so it gives up
        // after at least 9 s.
        repeat(300) { compose.waitForIdle(); if (done()) return; compose.mainClock.advanceTimeByFrame(); Thread.sleep(30) }
        error("timed out")
    }

    @Test
    fun matchesAreGroupedByTypeAndOpenTheirDetail() {
        type("glass")
        // Waits on the model's state first, then on the card being in the tree.
        until { (model.uiState.value as? SearchUiState.Results)?.tvShows?.isNotEmpty() == true }
        compose.waitUntilExactlyOneExists(hasContentDescription("Orbit of Glass"), 15_000)
        val results = model.uiState.value as SearchUiState.Results
        // "glass" matches one movie and one show, each in its own group.
        assertEquals(listOf("Orbit of Glass"), results.movies.map { it.title })
        assertEquals(listOf("Glass Orchard"), results.tvShows.map { it.title })
        compose.onNodeWithContentDescription("Orbit of Glass").performSemanticsAction(SemanticsActions.OnClick)
        // The detail route uses the add-on's id as the provider.
        assertEquals(listOf(MangoRoutes.detail("com.dallevan.stubs.addon", ContentType.MOVIE, "tt9100006")), routes)
        // Opening a result records the query as a recent search.
        until { model.recents.value == listOf("glass") }
    }

    /** The add-on layer reads a failed catalog fetch as no titles, so the screen says so. */
    @Test
    fun aFailingAddonShowsNoResults() {
        // Every stub response now carries HTTP status 500.
        addon.failWith = 500
        type("glass")
        compose.waitUntilExactlyOneExists(hasText("No results"), 10_000)
    }

    @Test
    fun submittedSearchesAreRecentUntilRemovedOrCleared() {
        type("harbor")
        // The IME action submits "harbor", which makes it a recent search.
        compose.onNode(hasSetTextAction()).performImeAction()
        // "orbit" is added through the model, without the UI.
        model.rememberSearch("orbit")
        // Clearing the query brings back the recents list.
        compose.onNodeWithContentDescription("Clear search").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntilExactlyOneExists(hasText("orbit"), 10_000)
        // A long press removes only this entry.
        compose.onNodeWithText("harbor").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitUntilDoesNotExist(hasText("harbor"), 10_000)
        // Clear removes the remaining entries.
        compose.onNodeWithText("Clear").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntilDoesNotExist(hasText("orbit"), 10_000)
    }
}
