/*
 * Writes history rows straight into the backend stub for a registered account, logs in, and checks
 * two readers of that history. WatchStatsRepository.load must count only rows watched after the
 * time stored by StatsResetRepository. EpisodeHistoryRepository.statuses must fold several rows
 * for one episode into a single watched flag and fraction.
 */
package com.dallevan.app.data.stats

import android.content.Context
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.app.data.history.EpisodeHistoryRepository
import com.dallevan.app.data.history.EpisodeStatus
import com.dallevan.app.data.history.episodeKey
import com.dallevan.app.util.Iso8601
import com.dallevan.stubs.backend.BackendStub
import com.dallevan.stubs.backend.historyOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WatchStatsRepositoryTest {
    private val stub = BackendStub().start()

    @After
    fun stop() = stub.stop()

    /**
     * Every row lasts one hour. Movie rows get no season or episode, episode rows are in season 1,
     * and watchedAt is an ISO-8601 string.
     */
    private fun row(id: String, type: String, episode: Int?, positionMs: Long, completed: Boolean, at: Long) = buildJsonObject {
        put("providerId", "p"); put("contentId", id); put("contentType", type); put("title", id)
        put("seasonNumber", episode?.let { 1 }); put("episodeNumber", episode)
        put("positionMs", positionMs); put("durationMs", 3_600_000L); put("completed", completed)
        put("watchedAt", Iso8601.format(at))
    }

    @Test
    fun statsCountOnlyWhatWasWatchedAfterTheReset() = runBlocking {
        System.setProperty("dallevan.backendUrl", stub.baseUrl)
        stub.registerAccount("bo@example.com", "secret-pass")
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        stub.historyOf("bo@example.com").apply {
            // Watched 48 hours ago, before the reset 24 hours ago, so it must be left out.
            add(row("old-movie", "MOVIE", null, 0, true, now - 48 * hour))
            add(row("show", "TV_SHOW", 1, 1_800_000, false, now - 2 * hour))
            add(row("show", "TV_SHOW", 2, 0, true, now - hour))
            add(row("movie", "MOVIE", null, 0, true, now - 3 * hour))
        }
        val context: Context = RuntimeEnvironment.getApplication()
        val auth = AuthRepository(context, DeviceIdentity(context))
        auth.login("bo@example.com", "secret-pass").getOrThrow()
        val reset = StatsResetRepository(context)
        reset.reset(now - 24 * hour)
        // Waits until the reset time is published, so load reads the new value.
        reset.resetAtMs.first { it == now - 24 * hour }

        val stats = WatchStatsRepository(auth, reset).load().stats

        // The rows after the reset are show episode 1 at 1 800 000 ms of position, then show
        // episode 2 and the movie both completed. The expected 9 000 000 ms (2.5 h) means a
        // completed row counts its full hour and a partial row counts its position.
        assertEquals(hour + hour + hour / 2, stats.totalMs)
        // One movie: old-movie falls before the reset.
        assertEquals(1, stats.movies)
        // Both show episodes count, the partial one included.
        assertEquals(2, stats.episodes)
        // show (1.5 h over two episodes) ranks ahead of movie (1 h).
        assertEquals(listOf("show", "movie"), stats.top.map { it.title })
        assertEquals(2, stats.top.first().parts)
    }

    @Test
    fun anEpisodeFinishedAfterAPartialViewReadsAsWatched() = runBlocking {
        System.setProperty("dallevan.backendUrl", stub.baseUrl)
        stub.registerAccount("ed@example.com", "secret-pass")
        val now = System.currentTimeMillis()
        stub.historyOf("ed@example.com").apply {
            // Rows are one second apart: episode 1 partly seen, then finished, then episode 2
            // partly seen.
            add(row("show", "TV_SHOW", 1, 900_000, false, now - 3_000))
            add(row("show", "TV_SHOW", 1, 3_600_000, true, now - 2_000))
            add(row("show", "TV_SHOW", 2, 900_000, false, now - 1_000))
        }
        val context: Context = RuntimeEnvironment.getApplication()
        val auth = AuthRepository(context, DeviceIdentity(context))
        auth.login("ed@example.com", "secret-pass").getOrThrow()

        val statuses = EpisodeHistoryRepository(auth).statuses("p", "show")

        // The later completed row wins over the earlier partial one, giving a fraction of 1.
        assertEquals(EpisodeStatus(watched = true, fraction = 1f), statuses[episodeKey(1, 1)])
        // 900 000 of 3 600 000 ms gives 0.25.
        assertEquals(EpisodeStatus(watched = false, fraction = 0.25f), statuses[episodeKey(1, 2)])
    }
}
