package com.dallevan.app.data.player

import com.dallevan.app.data.model.ContentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LastSourceRepositoryTest {
    @Test
    fun theStreamIsFoundForTheEpisodeItWasPlayedFor() {
        val repo = LastSourceRepository(RuntimeEnvironment.getApplication())
        repo.record("p", "tt9", ContentType.TV_SHOW, 1, 2, "stream-a")
        repo.record("p", "tt9", ContentType.TV_SHOW, 1, 3, "stream-b")

        assertEquals("stream-a", repo.findLastStreamId("p", "tt9", ContentType.TV_SHOW, 1, 2))
        assertEquals("stream-b", repo.findLastStreamId("p", "tt9", ContentType.TV_SHOW, 1, 3))
        assertNull(repo.findLastStreamId("p", "tt9", ContentType.TV_SHOW, 2, 1))

        repo.clearAll()
        assertNull(repo.findLastStreamId("p", "tt9", ContentType.TV_SHOW, 1, 2))
    }
}
