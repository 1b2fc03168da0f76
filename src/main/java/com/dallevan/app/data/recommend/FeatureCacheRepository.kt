/*
 * Caches per-movie feature data in memory and in a DataStore string preference holding one JSON
 * map, so lookups survive app restarts. The in-memory map is loaded lazily from that JSON on first
 * use, then shared by reads and writes under a single mutex. load checks the cache for each ref,
 * fetches the misses in parallel through the caller's fetchOne, and passes the successful results
 * to remember. remember timestamps them, trims the map and writes the whole map back.
 */
package com.dallevan.app.data.recommend

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * 特征缓存：movieId → Features，持久化到 DataStore（关闭/重开应用不重拉特征）。
 * 30 天过期，上限 800 条（超出按最旧先删）。
 */
class FeatureCacheRepository(context: Context) {

    private val appContext = context.applicationContext
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = MapSerializer(String.serializer(), CachedFeatures.serializer())
    private val lock = Mutex()
    /**
     * Stays null until store() first runs; afterwards it is the single working copy that remember
     * mutates and persists, so store() is only called while holding lock.
     */
    private var memory: MutableMap<String, CachedFeatures>? = null

    private suspend fun store(): MutableMap<String, CachedFeatures> {
        memory?.let { return it }
        val loaded = withContext(Dispatchers.IO) {
            appContext.featureCacheDataStore.data.first()[KEY]
        }?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() } ?: emptyMap()
        return loaded.toMutableMap().also { memory = it }
    }

    suspend fun cached(id: String, now: Long = System.currentTimeMillis()): Features? = lock.withLock {
        val f = store()[id] ?: return@withLock null
        // Expired entries count as misses but stay in the map until refetched or trimmed; for
        // example, an entry stored 31 days ago returns null.
        if (now - f.at > EXPIRY_MS) null else Features(f.g, f.d, f.c)
    }

    suspend fun load(
        refs: List<MovieRef>,
        limit: Int?,
        fetchOne: suspend (MovieRef) -> Features?,
        concurrency: Int = 4,
    ): Map<String, Features> {
        val out = LinkedHashMap<String, Features?>()
        val need = ArrayList<MovieRef>()
        for (r in refs) {
            // Duplicate ids are looked up once, keeping the position of their first occurrence.
            if (out.containsKey(r.id)) continue
            val hit = cached(r.id)
            if (hit != null) out[r.id] = hit
            else if (limit == null || need.size < limit) { out[r.id] = null; need += r }
        }
        if (need.isEmpty()) return out.found()

        // A concurrency of zero or less becomes 1, so fetches run one at a time.
        val semaphore = Semaphore(concurrency.coerceAtLeast(1))
        val fetched = coroutineScope {
            need.map { ref ->
                async {
                    // A fetchOne that throws is treated the same as one returning null.
                    val f = semaphore.withPermit { runCatching { fetchOne(ref) }.getOrNull() }
                    // Results where hasAny is false are neither returned nor cached, so they are
                    // fetched again on the next call.
                    ref to f?.takeIf { it.hasAny }
                }
            }.awaitAll()
        }
        val entries = HashMap<String, Features>()
        for ((ref, f) in fetched) if (f != null) {
            out[ref.id] = f
            entries[ref.id] = f
        }
        if (entries.isNotEmpty()) remember(entries)
        return out.found()
    }

    /** The ids that have features, in first-seen order (a null limit above fetches every miss). */
    private fun Map<String, Features?>.found(): Map<String, Features> =
        entries.mapNotNull { (id, f) -> f?.let { id to it } }.toMap()

    private suspend fun remember(all: Map<String, Features>, now: Long = System.currentTimeMillis()) = lock.withLock {
        val map = store()
        for ((id, f) in all) map[id] = CachedFeatures(f.genres, f.directors, f.cast, now)
        if (map.size > MAX_ENTRIES) {
            // With 805 entries, the 5 with the smallest timestamps are removed; entries from this
            // batch share now, so they are the newest.
            val drop = map.entries.sortedBy { it.value.at }.take(map.size - MAX_ENTRIES)
            drop.forEach { map.remove(it.key) }
        }
        // The whole map is serialized and written on every call, and the write happens inside the
        // lock so successive snapshots land in order.
        val snapshot = json.encodeToString(serializer, map)
        withContext(Dispatchers.IO) {
            appContext.featureCacheDataStore.edit { it[KEY] = snapshot }
        }
    }

    private companion object {
        val KEY = stringPreferencesKey("features_json")
        /**
         * 30 days is 2,592,000,000 ms, which exceeds Int range, hence the Long literal.
         */
        const val EXPIRY_MS = 30L * 86_400_000
        const val MAX_ENTRIES = 800
    }
}
