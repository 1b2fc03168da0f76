/*
 * Uses the container of DalleVanApplication, so the test needs that class as the application. It
 * logs in and waits for the first sync, then queues a watchlist add and a like during a 503 outage
 * and fills the other local stores. After signOut it expects the queued uploads on the backend, no
 * session, and every store cleared.
 */
package com.dallevan.app.data.sync

import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.feedback.FeedbackTarget
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.stubs.backend.BackendStub
import com.dallevan.stubs.backend.feedbackOf
import com.dallevan.stubs.backend.watchlistOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSwitchCoordinatorTest {
    private val stub = BackendStub().start()

    @After
    fun stop() = stub.stop()

    @Test
    fun signOutFlushesPendingUploadsThenClearsEveryLocalStore() = runBlocking {
        // Set before any repository from the container is used below.
        System.setProperty("dallevan.backendUrl", stub.baseUrl)
        stub.registerAccount("ann@example.com", "secret-pass")
        val context = ApplicationProvider.getApplicationContext<DalleVanApplication>()
        val container = context.container
        val auth = container.authRepository
        auth.login("ann@example.com", "secret-pass").getOrThrow()
        val myList = container.myListRepository
        val cw = container.continueWatchingRepository
        val lastSource = container.lastSourceRepository
        val homeRows = container.homeRowPreferencesRepository
        val player = container.playerPreferencesRepository
        val blocked = container.blockedGenresRepository
        val statsReset = container.statsResetRepository
        val feedback = container.feedbackRepository
        val coordinator = container.accountSwitchCoordinator
        val search = coordinator.searchHistoryRepository
        val firstSync = FirstSyncState(context)
        val userId = auth.getCurrentSession()!!.user!!.id
        // Waits for this user's first sync to finish, so the changes made below come after it.
        withTimeout(10_000) { while (!firstSync.isDone(userId)) delay(20) }

        // Made during an outage, so the uploads wait in their queues.
        stub.outage = 503
        myList.toggle(Content("tt71", ContentType.MOVIE, "Heat", providerId = "cinemeta"))
        feedback.set(FeedbackTarget("tt72", "Ronin", "cinemeta", ContentType.MOVIE), Feedback.LIKE)
        // The outage ends before signOut, so signOut can upload the queued items.
        stub.outage = null
        // The stores from here on are only filled locally, so signOut only has to clear them.
        cw.upsert(ContinueWatchingEntry("cinemeta", "tt3", ContentType.MOVIE, "Alien", positionMs = 5, durationMs = 10, updatedAtMs = 1))
        lastSource.record("cinemeta", "tt3", ContentType.MOVIE, null, null, "stream-1")
        homeRows.setRowOrder(listOf("base"))
        blocked.setBlocked(listOf("Horror"))
        player.setSubtitlesEnabled(true)
        search.add("heat")
        statsReset.reset()

        // signOut is expected to upload the queued changes before it clears the stores; both are
        // asserted below.
        coordinator.signOut()

        // any() only checks that tt71 is present, whatever else the watchlist holds.
        assertTrue(stub.watchlistOf("ann@example.com").any { it["contentId"]!!.jsonPrimitive.content == "tt71" })
        assertEquals("like", stub.feedbackOf("ann@example.com").single { it["itemId"]!!.jsonPrimitive.content == "tt72" }["value"]!!.jsonPrimitive.content)
        assertNull(auth.getCurrentSession())
        // One ten-second timeout covers all of these waits, and each first waits for the store's
        // cleared value.
        withTimeout(10_000) {
            assertTrue(myList.items.first().isEmpty())
            cw.entries.first { it.isEmpty() }
            feedback.entries.first { it.isEmpty() }
            homeRows.preferences.first { it.order.isEmpty() }
            blocked.effectiveGenres.first { it.isEmpty() }
            player.preferences.first { !it.subtitlesEnabled }
            search.searches.first { it.isEmpty() }
        }
        // These two are read directly, with no waiting, after the other stores have been seen
        // cleared.
        assertNull(lastSource.findLastStreamId("cinemeta", "tt3", ContentType.MOVIE, null, null))
        assertNull(statsReset.resetAtMs.value)
    }
}
