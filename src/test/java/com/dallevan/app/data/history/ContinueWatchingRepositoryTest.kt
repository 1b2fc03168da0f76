/*
 * Checks that ContinueWatchingRepository keeps one entry per title, newest first, and that remove
 * drops a title's entry.
 */
package com.dallevan.app.data.history

import com.dallevan.app.data.model.ContentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContinueWatchingRepositoryTest {
    /**
     * A null episode gives a movie with no season; otherwise a TV show in season 1. Every entry
     * sits at 60 000 of 600 000 ms, uses its id as the title, and stores at as its update time.
     */
    private fun entry(id: String, episode: Int?, at: Long) =
        ContinueWatchingEntry("p", id, if (episode == null) ContentType.MOVIE else ContentType.TV_SHOW, id, null, null, episode?.let { 1 }, episode, 60_000, 600_000, at)

    @Test
    fun laterProgressReplacesTheTitlesEntryAndRemovalDropsIt() = runBlocking {
        val repo = ContinueWatchingRepository(RuntimeEnvironment.getApplication())
        repo.upsert(entry("show", 1, 1))
        repo.upsert(entry("movie", null, 2))
        repo.upsert(entry("show", 2, 3))
        // Upserts at times 1, 2 and 3: the show's episode 2 (time 3) replaces its episode 1,
        // giving the show then the movie.
        var list = repo.entries.first { it.size == 2 && it[0].episodeNumber == 2 }
        assertEquals(listOf("show", "movie"), list.map { it.contentId })

        // Removal is keyed by provider "p" and content id.
        repo.remove("p", "show")
        list = repo.entries.first { it.size == 1 }
        assertEquals("movie", list.single().contentId)
    }
}
