package com.dallevan.app.data.provider

import android.content.Context
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.ui.home.HomeUiState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * The last home shown, kept in a file so the next start can show it before the add-ons answer.
 */
class HomeCacheRepository(context: Context) {
    private val file = File(context.applicationContext.filesDir, "home_cache.json")
    private val json = Json { ignoreUnknownKeys = true }

    /** The cached home and the time it was written (epoch millis), or null when none is readable. */
    suspend fun read(): Pair<HomeUiState.Success, Long>? = withContext(Dispatchers.IO) {
        val cached = runCatching { json.decodeFromString(CachedHome.serializer(), file.readText()) }.getOrNull()
            ?: return@withContext null
        HomeUiState.Success(
            heroItems = cached.hero.map { it.toContent() },
            sections = cached.sections.map { section -> HomeSection(section.id, section.title, section.items.map { it.toContent() }) },
        ) to cached.cachedAtMillis
    }

    suspend fun write(home: HomeUiState.Success, now: Long = System.currentTimeMillis()) = withContext(Dispatchers.IO) {
        val cached = CachedHome(
            hero = home.heroItems.map { it.toCached() },
            sections = home.sections.map { section -> CachedHomeSection(section.id, section.title, section.items.map { it.toCached() }) },
            cachedAtMillis = now,
        )
        // Written to a temporary file first, so a crash mid-write never leaves a torn cache.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(CachedHome.serializer(), cached))
        tmp.renameTo(file)
    }
}
