/*
 * Checks that toggle on MyListRepository saves a title that is not yet in the list and removes it
 * when it is. items must show each state, and changes must emit Added and then Removed.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MyListRepositoryTest {
    @Test
    fun toggleAddsTheTitleThenRemovesItAndAnnouncesBoth() = runBlocking {
        val repo = MyListRepository(RuntimeEnvironment.getApplication())
        val content = Content("tt1", ContentType.MOVIE, "Heat", posterUrl = "p.jpg", providerId = "cinemeta")
        // Undispatched, so it listens before the first toggle.
        val announced = async(start = CoroutineStart.UNDISPATCHED) { repo.changes.take(2).toList() }

        // First toggle: the title is absent, so it is saved with its poster URL.
        repo.toggle(content)
        // single() also asserts that exactly one item is saved.
        val saved = repo.items.first().single()
        assertEquals("tt1", saved.id)
        assertEquals("p.jpg", saved.posterUrl)

        repo.toggle(content)
        assertTrue(repo.items.first().isEmpty())
        // take(2) ends the collection after two changes; there is no timeout, so fewer emissions
        // would block here.
        val changes = announced.await()
        assertTrue(changes[0] is WatchlistChange.Added)
        assertEquals("tt1", (changes[1] as WatchlistChange.Removed).contentId)
    }
}
