/*
 * Builds a StremioAddonProvider from a manifest that StremioAddonClient fetches from AddonStub
 * when the test class is constructed. It checks movie streams, the series' season layout, and
 * per-episode stream reports. It also checks that an HTTP 500 gives a Failed report and no home
 * sections.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.addon.StremioAddonClient
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.StreamLookup
import com.dallevan.stubs.addon.AddonStub
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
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
    /**
     * The manifest is fetched before any test sets failWith, so the failure test still gets a
     * working provider.
     */
    private val provider = runBlocking { StremioAddonProvider(stub.manifestUrl, StremioAddonClient().fetchManifest(stub.manifestUrl)) }

    @After fun stop() = stub.stop()

    @Test
    fun streamsForMovieAndEpisode() = runBlocking {
        val movie = provider.getStreams(ContentType.MOVIE, "tt9100001")
        assertEquals("${stub.baseUrl}/media/sample.mp4?id=tt9100001", movie[0].url)
        assertEquals("Harbor Lights 1080p", movie[0].description)

        val show = provider.getDetails(ContentType.TV_SHOW, "tt9200001")
        // Two seasons are expected, with 3 and 2 episodes, in this order.
        assertEquals(listOf(3, 2), show.seasons.map { it.episodes.size })
        // Season 2, episode 2 is expected to report exactly one stream.
        val report = provider.getStreamReport(ContentType.TV_SHOW, "tt9200001", 2, 2)
        assertEquals(StreamLookup.Ok(1), report.lookup)
        // Episode 3 of season 2 is expected to give None, not Failed, while the add-on is
        // answering normally.
        assertEquals(StreamLookup.None, provider.getStreamReport(ContentType.TV_SHOW, "tt9200001", 2, 3).lookup)
    }

    @Test
    fun failingAddonReportsFailure() = runBlocking {
        stub.failWith = 500
        // A server error must come back as a Failed lookup, not as a thrown exception.
        assertTrue(provider.getStreamReport(ContentType.MOVIE, "tt9100001").lookup is StreamLookup.Failed)
        // The home sections flow must complete empty instead of throwing.
        assertTrue(provider.getHomeSections().toList().isEmpty())
    }
}
