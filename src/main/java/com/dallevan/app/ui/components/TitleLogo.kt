package com.dallevan.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.loadDetails
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

private val answers = ConcurrentHashMap<String, String>()
private val knownNull = ConcurrentHashMap.newKeySet<String>()
private val inFlight = ConcurrentHashMap<String, Deferred<String?>>()
private val lookupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

private fun keyOf(type: ContentType, id: String) = "${type.name}|$id"

/**
 * Best-effort logo lookup for one title, run in a process-wide scope and shared between
 * concurrent callers. A failed lookup is not cached, so the next caller tries again.
 * Null = no logo is known for the title.
 */
suspend fun fetchTitleLogo(providerId: String, type: ContentType, id: String): String? {
    val key = keyOf(type, id)
    // A cached logo is returned without querying any provider.
    answers[key]?.let { return it }
    // A title whose details loaded without a logo is answered as null here, with no further
    // lookup.
    if (key in knownNull) return null
    val active = ProviderRegistry.activeProviders()
    // Nothing is cached here, so the lookup runs again once providers become active.
    if (active.isEmpty()) return null
    // Started only once registered, so a finished lookup never stays in the map and only the
    // registered task runs; a caller that lost the race drops its own and awaits the winner's.
    val request = inFlight[key] ?: lookupScope.async(start = CoroutineStart.LAZY) {
        try {
            val enriched = loadDetails(active, providerId, type, id)
            val logo = enriched?.logoUrl
            when {
                // Only a loaded result is cached; a null from loadDetails records nothing and is
                // retried later.
                logo != null -> answers[key] = logo
                enriched != null -> knownNull += key
            }
            logo
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null // transient — not cached
        } finally {
            inFlight.remove(key)
        }
    }.also { inFlight.putIfAbsent(key, it)?.let { winner -> it.cancel(); return winner.await() } }
    return request.await()
}

/**
 * Resolves a title's logo: immediately when [content] already carries one or a prior result is
 * cached, else through [fetchTitleLogo]. [enabled] gates that lookup.
 */
@Composable
fun rememberTitleLogo(content: Content, enabled: Boolean): State<String?> {
    val providers by ProviderRegistry.providers.collectAsState()
    // Seeded from the cache so a known logo shows on the first frame.
    return produceState(
        content.logoUrl ?: answers[keyOf(content.type, content.id)],
        content.id, content.type, content.providerId,
        enabled, providers.size,
    ) {
        when {
            content.logoUrl != null -> value = content.logoUrl
            !enabled || content.providerId == null -> Unit
            else -> value = fetchTitleLogo(content.providerId, content.type, content.id) ?: value
        }
    }
}
