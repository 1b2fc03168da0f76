/*
 * Exercises AddonRepository against an AddonStub HTTP server. The tests cover installing from the
 * stub's manifest URL, refusing to install when the server answers with an error status, and
 * finding episode subtitles through SubtitleFinder once an add-on is installed. Each test starts
 * from an empty repository, because clear runs clearAll before it, and the stub is stopped after
 * it. Reads of installedAddons wait for the first non-empty list, so the assertions do not depend
 * on when the installed list is published.
 */
package com.dallevan.app.data.addon

import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.model.ContentType
import com.dallevan.stubs.addon.AddonStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AddonRepositoryTest {
    private val stub = AddonStub()
    private val repository = AddonRepository(ApplicationProvider.getApplicationContext())

    @Before fun clear() = runBlocking { repository.clearAll() }

    @After fun stop() = stub.stop()

    @Test
    fun installByManifestUrl() = runBlocking {
        repository.install(stub.manifestUrl)
        // The ten-second timeout turns an install that never shows up into a failure instead of a
        // hung test.
        val installed = withTimeout(10_000) { repository.installedAddons.first { it.isNotEmpty() } }
        assertEquals(listOf(stub.manifestUrl), installed.map { it.manifestUrl })
        assertEquals("Stub Add-on", installed[0].manifest.name)
        // distinct() drops repeated ids, so this checks which catalog ids appear and in what
        // order, not how many entries share each id.
        assertEquals(listOf("stub-movie", "stub-series", "stub-anime", "stub-netflix", "stub-prime", "stub-disney"), installed[0].manifest.catalogs.map { it.id }.distinct())
    }

    @Test
    fun failingAddonIsNotInstalled() = runBlocking {
        stub.failWith = 500
        val error = runCatching { repository.install(stub.manifestUrl) }.exceptionOrNull()
        // The cast doubles as a type check: a missing exception or one of another type fails here
        // before the status is compared.
        assertEquals(500, (error as AddonHttpException).status)
        // The value is read at once, without waiting, because a failed install must leave the list
        // empty.
        assertTrue(repository.installedAddons.value.isEmpty())
    }

    @Test
    fun subtitlesForAnEpisode() = runBlocking {
        repository.install(stub.manifestUrl)
        withTimeout(10_000) { repository.installedAddons.first { it.isNotEmpty() } }
        // Asks for season 2, episode 1, with the file name clip.mkv and the language code en.
        val found = SubtitleFinder(repository).find(ContentType.TV_SHOW, "tt9200001", 2, 1, "clip.mkv", "en")
        assertEquals(listOf("${stub.baseUrl}/subs/sample.srt"), found.map { it.url })
        assertEquals("English", found[0].languageName)
        // Season 3, episode 1 with no file name is expected to give an empty list, not an error.
        assertTrue(SubtitleFinder(repository).find(ContentType.TV_SHOW, "tt9200001", 3, 1, null, "en").isEmpty())
    }
}
