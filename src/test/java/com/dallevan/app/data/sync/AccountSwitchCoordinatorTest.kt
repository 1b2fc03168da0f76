package com.dallevan.app.data.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.addon.AddonRepository
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.app.data.feedback.FeedbackRepository
import com.dallevan.app.data.feedback.FeedbackTarget
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.history.ContinueWatchingRepository
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.player.LastSourceRepository
import com.dallevan.app.data.player.PlayerPreferencesRepository
import com.dallevan.app.data.plus.PlusNudgeRepository
import com.dallevan.app.data.plus.PlusPromoRepository
import com.dallevan.app.data.plus.PlusRepository
import com.dallevan.app.data.profile.ProfileRepository
import com.dallevan.app.data.provider.BlockedGenresRepository
import com.dallevan.app.data.provider.HomeRowPreferencesRepository
import com.dallevan.app.data.provider.MyListRepository
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.data.recommend.PickedStateRepository
import com.dallevan.app.data.search.SearchHistoryRepository
import com.dallevan.app.data.stats.StatsResetRepository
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountSwitchCoordinatorTest {
    private val stub = BackendStub().start()

    @After
    fun stop() = stub.stop()

    @Test
    fun signOutFlushesPendingUploadsThenClearsEveryLocalStore() = runBlocking {
        System.setProperty("dallevan.backendUrl", stub.baseUrl)
        stub.registerAccount("ann@example.com", "secret-pass")
        val context: Context = ApplicationProvider.getApplicationContext()
        val auth = AuthRepository(context, DeviceIdentity(context))
        auth.login("ann@example.com", "secret-pass").getOrThrow()
        val myList = MyListRepository(context)
        val cw = ContinueWatchingRepository(context)
        val lastSource = LastSourceRepository(context)
        val addons = AddonRepository(context)
        val homeRows = HomeRowPreferencesRepository(context)
        val player = PlayerPreferencesRepository(context)
        val blocked = BlockedGenresRepository(context)
        val statsReset = StatsResetRepository(context)
        val feedback = FeedbackRepository(context, auth)
        val profiles = ProfileRepository(context, auth)
        val search = SearchHistoryRepository(context)
        val firstSync = FirstSyncState(context)
        val backfill = WatchedBackfillState(context)
        val coordinator = AccountSwitchCoordinator(
            auth, firstSync, backfill, myList, cw, lastSource, addons, homeRows, player, blocked, statsReset, feedback,
            PlusRepository(context, auth), profiles, PickedStateRepository(context, auth, profiles), search,
            PlusPromoRepository(context), PlusNudgeRepository(context, auth),
            SettingsSyncRepository(auth, homeRows, blocked, player, statsReset),
            WatchlistSyncRepository(auth, myList, firstSync, backfill),
            ContinueWatchingSyncRepository(auth, cw, firstSync), AddonSyncRepository(auth, addons, firstSync),
        )
        val userId = auth.getCurrentSession()!!.user!!.id
        withTimeout(5_000) { while (!firstSync.isDone(userId)) delay(20) }

        // Made during an outage, so the uploads wait in their queues.
        stub.outage = 503
        myList.toggle(Content("tt71", ContentType.MOVIE, "Heat", providerId = "cinemeta"))
        feedback.set(FeedbackTarget("tt72", "Ronin", "cinemeta", ContentType.MOVIE), Feedback.LIKE)
        stub.outage = null
        cw.upsert(ContinueWatchingEntry("cinemeta", "tt3", ContentType.MOVIE, "Alien", positionMs = 5, durationMs = 10, updatedAtMs = 1))
        lastSource.record("cinemeta", "tt3", ContentType.MOVIE, null, null, "stream-1")
        homeRows.setRowOrder(listOf("base"))
        blocked.setBlocked(listOf("Horror"))
        player.setSubtitlesEnabled(true)
        search.add("heat")
        statsReset.reset()

        coordinator.signOut()

        assertTrue(stub.watchlistOf("ann@example.com").any { it["contentId"]!!.jsonPrimitive.content == "tt71" })
        assertEquals("like", stub.feedbackOf("ann@example.com").single { it["itemId"]!!.jsonPrimitive.content == "tt72" }["value"]!!.jsonPrimitive.content)
        assertNull(auth.getCurrentSession())
        withTimeout(5_000) {
            assertTrue(myList.items.first().isEmpty())
            cw.entries.first { it.isEmpty() }
            feedback.entries.first { it.isEmpty() }
            homeRows.preferences.first { it.order.isEmpty() }
            blocked.effectiveGenres.first { it.isEmpty() }
            player.preferences.first { !it.subtitlesEnabled }
            search.searches.first { it.isEmpty() }
        }
        assertNull(lastSource.findLastStreamId("cinemeta", "tt3", ContentType.MOVIE, null, null))
        assertNull(statsReset.resetAtMs.value)
    }
}
