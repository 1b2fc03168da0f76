/*
 * Signs into the stub backend, waits for the sync repository's watched backfill to finish, then
 * checks both directions of watchlist sync. A local toggle must reach the server's watchlist, and
 * an item written straight to the server must come back through pullFromServer. The first-sync
 * flag is marked done before any sync repository exists, and the first repository's startup work
 * is only observed through the backfill state it records.
 */
package com.dallevan.app.data.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.provider.MyListRepository
import com.dallevan.app.data.provider.SavedListItem
import com.dallevan.stubs.backend.BackendStub
import com.dallevan.stubs.backend.watchlistOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WatchlistSyncRepositoryTest {
    private val stub = BackendStub().start()

    @After
    fun stop() = stub.stop()

    @Test
    fun aToggleIsPushedAndAnotherDevicesAdditionIsPulled() = runBlocking {
        // Points the app's backend clients at the stub. It is set before any repository below is
        // created.
        System.setProperty("dallevan.backendUrl", stub.baseUrl)
        stub.registerAccount("ann@example.com", "secret-pass")
        val context: Context = ApplicationProvider.getApplicationContext()
        val auth = AuthRepository(context, DeviceIdentity(context))
        auth.login("ann@example.com", "secret-pass").getOrThrow()
        val myList = MyListRepository(context)
        val firstSync = FirstSyncState(context)
        val backfill = WatchedBackfillState(context)
        val userId = auth.getCurrentSession()!!.user!!.id
        // This is recorded before the repository is constructed, so the repository starts with
        // first sync already done for this user.
        firstSync.markDone(userId)
        // The instance is not kept. The wait below polls the backfill state every 20 ms until it
        // reports a run for this user, and fails after 10 seconds.
        WatchlistSyncRepository(auth, myList, firstSync, backfill)
        withTimeout(10_000) { while (!backfill.hasRun(userId)) delay(20) }

        myList.toggle(Content("tt1", ContentType.MOVIE, "Heat", providerId = "cinemeta"))
        // The push happens in the background, so this polls the stub's stored list rather than
        // asserting at once.
        withTimeout(10_000) { while (stub.watchlistOf("ann@example.com").isEmpty()) delay(20) }
        assertEquals("tt1", stub.watchlistOf("ann@example.com").single()["contentId"]!!.jsonPrimitive.content)

        // Another device adds a title; a pull brings it here, newest first.
        PlaybackProgressApiClient("https://api.streaming.example").putWatchlistItem(
            auth.getCurrentSession()!!.accessToken,
            SavedListItem("tt2", "cinemeta", ContentType.MOVIE, "Ronin", addedAt = "2026-01-02T00:00:00.000Z"),
        )
        // A second instance is used only to call pullFromServer directly and check its true
        // result.
        val sync = WatchlistSyncRepository(auth, myList, firstSync, backfill)
        assertTrue(sync.pullFromServer())
        // tt2 comes ahead of tt1 even though tt1 was added on this device first.
        assertEquals(listOf("tt2", "tt1"), myList.items.first().map { it.id })
    }
}
