package com.dallevan.app.data.history

import android.content.Context
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.app.util.Iso8601
import com.dallevan.stubs.backend.BackendStub
import com.dallevan.stubs.backend.historyOf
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
class EpisodeHistoryRepositoryTest {
    private val stub = BackendStub().start()

    @After
    fun stop() = stub.stop()

    private fun row(episode: Int, positionMs: Long, completed: Boolean, at: Long) = buildJsonObject {
        put("providerId", "p"); put("contentId", "show"); put("contentType", "TV_SHOW")
        put("seasonNumber", 1); put("episodeNumber", episode)
        put("positionMs", positionMs); put("durationMs", 2_000_000L); put("completed", completed)
        put("watchedAt", Iso8601.format(at))
    }

    @Test
    fun anEpisodeFinishedAfterAPartialViewReadsAsWatched() = runBlocking {
        System.setProperty("dallevan.backendUrl", stub.baseUrl)
        stub.registerAccount("ed@example.com", "secret-pass")
        val now = System.currentTimeMillis()
        stub.historyOf("ed@example.com").apply {
            add(row(1, 500_000, false, now - 3_000))
            add(row(1, 2_000_000, true, now - 2_000))
            add(row(2, 500_000, false, now - 1_000))
        }
        val context: Context = RuntimeEnvironment.getApplication()
        val auth = AuthRepository(context, DeviceIdentity(context))
        auth.login("ed@example.com", "secret-pass").getOrThrow()

        val statuses = EpisodeHistoryRepository(auth).statuses("p", "show")

        assertEquals(EpisodeStatus(watched = true, fraction = 1f), statuses[episodeKey(1, 1)])
        assertEquals(EpisodeStatus(watched = false, fraction = 0.25f), statuses[episodeKey(1, 2)])
    }
}
