package com.dallevan.app.data.provider

import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.addon.AddonRepository
import com.dallevan.app.data.addon.StremioAddonClient
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.StreamLookup
import com.dallevan.stubs.addon.AddonStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StremioAddonProviderTest {
    private val stub = AddonStub()
    private val provider = runBlocking { StremioAddonProvider(stub.manifestUrl, StremioAddonClient().fetchManifest(stub.manifestUrl)) }

    @After fun stop() = stub.stop()

    @Test
    fun homeHasBaseRowThenGenreRows() = runBlocking {
        val rows = provider.getHomeSections().toList().flatten()
        assertEquals("Popular Movies", rows[0].title)
        assertEquals(12, rows[0].items.size)
        assertEquals(listOf("Action", "Comedy", "Drama", "Sci-Fi", "Thriller"), rows.drop(1).map { it.title }.sorted())
        val action = rows.first { it.title == "Action" }.items
        assertEquals(4, action.size)
        assertTrue(action.all { item -> item.genres.any { it.name == "Action" } && item.providerId == provider.id })
    }

    @Test
    fun searchCoversMovieAndSeriesCatalogs() = runBlocking {
        val found = provider.search("glass")
        assertEquals(setOf("Orbit of Glass" to ContentType.MOVIE, "Glass Orchard" to ContentType.TV_SHOW), found.map { it.title to it.type }.toSet())
    }

    @Test
    fun streamsForMovieAndEpisode() = runBlocking {
        val movie = provider.getStreams(ContentType.MOVIE, "tt9100001")
        assertEquals("${stub.baseUrl}/media/sample.mp4", movie[0].url)
        assertEquals("Harbor Lights 1080p", movie[0].description)
        assertEquals("5c4b2a8e9f0d1e2c3b4a59687706f5e4d3c2b1a0", movie[1].infoHash)

        val show = provider.getDetails(ContentType.TV_SHOW, "tt9200001")
        assertEquals(listOf(3, 2), show.seasons.map { it.episodes.size })
        val report = provider.getStreamReport(ContentType.TV_SHOW, "tt9200001", 2, 2)
        assertEquals(StreamLookup.Ok(1), report.lookup)
        assertEquals(StreamLookup.None, provider.getStreamReport(ContentType.TV_SHOW, "tt9200001", 2, 3).lookup)
    }

    @Test
    fun failingAddonReportsFailure() = runBlocking {
        stub.failWith = 500
        assertTrue(provider.getStreamReport(ContentType.MOVIE, "tt9100001").lookup is StreamLookup.Failed)
        assertTrue(provider.getHomeSections().toList().isEmpty())
    }

    @Test
    fun disabledAddonLeavesRegistry() = runBlocking {
        val repository = AddonRepository(ApplicationProvider.getApplicationContext())
        repository.clearAll()
        val scope = CoroutineScope(Dispatchers.Default)
        ProviderRegistry.bind(repository, scope)
        repository.install(stub.manifestUrl)
        withTimeout(5_000) { ProviderRegistry.providers.first { it.map { p -> p.id } == listOf(provider.id) } }
        repository.setEnabled(stub.manifestUrl, false)
        withTimeout(5_000) { ProviderRegistry.providers.first { it.isEmpty() } }
        scope.cancel()
    }
}
