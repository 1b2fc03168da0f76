/*
 * Collects subtitles for one movie or episode from installed addons and ranks them. find keeps
 * enabled addons whose manifest offers subtitles for the request, fetches from each concurrently,
 * flattens the lists and hands them to rankSubtitles.
 */
package com.dallevan.app.data.addon

import com.dallevan.app.data.model.ContentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

class SubtitleFinder(
    private val addons: AddonRepository,
    private val client: StremioAddonClient = StremioAddonClient(),
) {

    /** Fetches subtitles in parallel from every enabled addon offering them for this item,
     *  then ranks them by [preferredLanguage]. [filename] is passed on to each addon's request.
     *  An addon that fails or exceeds the timeout contributes nothing. */
    suspend fun find(
        type: ContentType,
        id: String,
        season: Int?,
        episode: Int?,
        filename: String?,
        preferredLanguage: String?,
    ): List<AddonSubtitle> {
        // Any type other than TV_SHOW is requested as "movie".
        val stremioType = if (type == ContentType.TV_SHOW) "series" else "movie"
        // For example, id tt1 with season 2 and episode 5 becomes tt1:2:5; if either number is
        // null, the bare id is used.
        val requestId = if (season != null && episode != null) "$id:$season:$episode" else id
        val subCapable = addons.installedAddons.value.filter {
            it.enabled && it.manifest.offersSubtitles(stremioType, requestId)
        }
        if (subCapable.isEmpty()) return emptyList()

        val gathered = try {
            coroutineScope {
                subCapable.map { addon ->
                    async {
                        // Cancellation is rethrown before the generic catch, so cancelling the
                        // caller is not swallowed as an empty result.
                        try {
                            // A timeout gives null, which becomes an empty list, so one slow addon
                            // does not fail the others.
                            withTimeoutOrNull(ADDON_TIMEOUT_MS) {
                                client.fetchSubtitles(addon.manifestUrl, stremioType, requestId, filename)
                                    .toAddonSubtitles(addon.manifest.name)
                            } ?: emptyList()
                        } catch (ce: CancellationException) { throw ce } catch (_: Exception) { emptyList() }
                    }
                }.awaitAll().flatten()
            }
        } catch (ce: CancellationException) { throw ce } catch (_: Exception) { emptyList() }

        return rankSubtitles(gathered, preferredLanguage)
    }

    /**
     * Applies per addon, and the addons run in parallel.
     */
    private companion object { const val ADDON_TIMEOUT_MS = 8_000L }
}
