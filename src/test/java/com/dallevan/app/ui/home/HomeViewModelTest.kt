/*
 * Runs HomeViewModel on Robolectric against an AddonStub server that is installed as the only
 * add-on. The tests check the home rows it builds, the cache it writes, the cached rows it keeps
 * when the add-on fails, and a "Picked for you" row that grows from a liked title. Each test
 * builds its own view model and polls its uiState through awaitHome. awaitHome idles the paused
 * main looper and sleeps briefly, so IO threads and the stub server can answer between checks.
 */
package com.dallevan.app.ui.home

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.feedback.FeedbackTarget
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.stubs.addon.AddonStub
import com.dallevan.stubs.backend.BackendStub
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    /**
     * A new stub server for each test instance; its manifestUrl is the address installStubAddon
     * installs.
     */
    private val stub = AddonStub()
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()

    @Before fun installStubAddon() = runBlocking {
        app.container.addonRepository.clearAll()
        app.container.addonRepository.install(stub.manifestUrl)
        Unit
    }

    /**
     * Stops the add-on server after every test, including failed ones.
     */
    @After fun stop() = stub.stop()

    @Test
    fun homeShowsTheAddonRowsAndCachesThem() {
        // An "Action" row appears only once the add-on's catalogs have loaded, not from the
        // streaming section alone.
        val home = awaitHome(HomeViewModel(app)) { it.sections.any { s -> s.title == "Action" } }
        // The add-on's streaming services' tiles lead, then its rows.
        assertEquals(STREAMING_SECTION_ID, home.sections.first().id)
        // Everything after the leading streaming section.
        val rows = home.sections.drop(1)
        assertEquals("Popular Movies", rows.first().title)
        // The genre rows are compared sorted, so only their set matters; "Popular Movies" alone is
        // held to first place.
        assertEquals(listOf("Action", "Comedy", "Drama", "Sci-Fi", "Thriller"), rows.drop(1).map { it.title }.sorted())
        assertTrue(home.heroItems.all { it.backdropUrl != null })
        // read() gives a nullable pair whose first is the cached state; !! fails the test when
        // nothing was cached. Comparing ids as sets shows the cache holds exactly the add-on rows,
        // without the streaming section.
        val cached = runBlocking { app.container.homeCacheRepository.read() }!!.first
        assertEquals(rows.map { it.id }.toSet(), cached.sections.map { it.id }.toSet())
    }

    @Test
    fun cachedHomeStaysWhenTheAddonFails() {
        // A row id no add-on produces, so seeing it proves the state came from the cache.
        val row = HomeSection("cached", "Cached Row", listOf(Content("tt9100001", ContentType.MOVIE, "Harbor Lights")))
        // Seeds the cache before the view model exists, so its first state can come from it.
        runBlocking { app.container.homeCacheRepository.write(HomeUiState.Success(emptyList(), listOf(row))) }
        // Every stub response now carries HTTP status 500.
        stub.failWith = 500
        val model = HomeViewModel(app)
        awaitHome(model) { it.sections.any { s -> s.id == "cached" } }
        // The failed load leaves the cached rows in place rather than an error.
        repeat(50) { idleMain() }
        // The streaming section is still placed ahead of the cached row while the add-on is down.
        assertEquals(listOf("Streaming services", "Cached Row"), (model.uiState.value as HomeUiState.Success).sections.map { it.title })
    }

    @Test
    fun aLikedTitlesDirectorPicksTheirOtherTitle() {
        // start() returns the stub, whose URL is published before any login request is made.
        val backend = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
        try {
            backend.registerAccount("fan@home.test", "fan-pass")
            backend.setPaid("fan@home.test")
            runBlocking {
                app.container.authRepository.login("fan@home.test", "fan-pass").getOrThrow()
                // Waits up to 5 s for the account's Plus status to turn active before the like is
                // set. The timeout fails the test instead of hanging it.
                withTimeout(5_000) { app.container.plusRepository.status.first { it.active } }
                // The Quiet Ledger (Thriller, Drama) shares only its director with Paper Kites (Comedy).
                app.container.feedbackRepository.set(FeedbackTarget("tt9100003", "The Quiet Ledger", "com.dallevan.stubs.addon", ContentType.MOVIE), Feedback.LIKE)
            }
            // Each poll also moves the main looper 50 ms, so the debounce timer progresses between
            // checks.
            awaitHome(HomeViewModel(app)) { home ->
                // Picked for you waits out its debounce on the main looper's clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                home.sections.any { s -> s.title == "Picked for you" && s.items.any { it.title == "Paper Kites" } }
            }
        } finally {
            runBlocking { app.container.authRepository.signOut() }
            backend.stop()
        }
    }

    /**
     * idle() runs only the tasks already due on the paused main looper; the sleep gives background
     * threads real time.
     */
    private fun idleMain() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /**
     * Tries up to 500 rounds, so at least 10 s of real sleep. Returns the first Success state that
     * done accepts and skips every other state. On timeout the error message shows the last state
     * seen.
     */
    private fun awaitHome(model: HomeViewModel, done: (HomeUiState.Success) -> Boolean): HomeUiState.Success {
        repeat(500) {
            idleMain()
            (model.uiState.value as? HomeUiState.Success)?.takeIf(done)?.let { return it }
        }
        error("Home stayed ${model.uiState.value}")
    }
}
