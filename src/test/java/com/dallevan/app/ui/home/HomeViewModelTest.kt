package com.dallevan.app.ui.home

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.HomeSection
import com.dallevan.stubs.addon.AddonStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val stub = AddonStub()
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()

    @Before fun installStubAddon() = runBlocking {
        app.container.addonRepository.clearAll()
        app.container.addonRepository.install(stub.manifestUrl)
        Unit
    }

    @After fun stop() = stub.stop()

    @Test
    fun homeShowsTheAddonRowsAndCachesThem() {
        val home = awaitHome(HomeViewModel(app)) { it.sections.any { s -> s.title == "Action" } }
        assertEquals("Popular Movies", home.sections.first().title)
        assertEquals(listOf("Action", "Comedy", "Drama", "Sci-Fi", "Thriller"), home.sections.drop(1).map { it.title }.sorted())
        assertTrue(home.heroItems.all { it.backdropUrl != null })
        val cached = runBlocking { app.container.homeCacheRepository.read() }!!.first
        assertEquals(home.sections.map { it.id }.toSet(), cached.sections.map { it.id }.toSet())
    }

    @Test
    fun cachedHomeStaysWhenTheAddonFails() {
        val row = HomeSection("cached", "Cached Row", listOf(Content("tt9100001", ContentType.MOVIE, "Harbor Lights")))
        runBlocking { app.container.homeCacheRepository.write(HomeUiState.Success(emptyList(), listOf(row))) }
        stub.failWith = 500
        val model = HomeViewModel(app)
        awaitHome(model) { it.sections.any { s -> s.id == "cached" } }
        // The failed load leaves the cached rows in place rather than an error.
        repeat(50) { idleMain() }
        assertEquals(listOf("Cached Row"), (model.uiState.value as HomeUiState.Success).sections.map { it.title })
    }

    private fun idleMain() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    private fun awaitHome(model: HomeViewModel, done: (HomeUiState.Success) -> Boolean): HomeUiState.Success {
        repeat(500) {
            idleMain()
            (model.uiState.value as? HomeUiState.Success)?.takeIf(done)?.let { return it }
        }
        error("Home stayed ${model.uiState.value}")
    }
}
