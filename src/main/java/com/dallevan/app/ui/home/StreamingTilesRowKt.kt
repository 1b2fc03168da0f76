package com.dallevan.app.ui.home

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.model.RowStyle
import com.dallevan.app.data.provider.HomeRowPreferences
import com.dallevan.app.data.provider.inUserOrder
import com.dallevan.app.data.provider.orderServices
import com.dallevan.app.data.provider.streamingServiceById
import com.dallevan.app.data.provider.visibleServices

/** Home-row id carrying the streaming service tiles. */
const val STREAMING_SECTION_ID = "streaming_services"

/** The shortname behind a tile id (`streaming:<shortName>`), or null when [contentId] is not a tile. */
fun serviceOfTileId(contentId: String): String? =
    contentId.removePrefix("streaming:").takeIf { it != contentId }

/**
 * Builds the streaming-services home row from [services] (shortNames), ordered and filtered by [prefs].
 * Returns null when no service is visible, so no empty row is shown.
 */
fun streamingTilesSection(
    services: List<String>,
    prefs: HomeRowPreferences,
): HomeSection? {
    // User order is applied after the base ordering; services are then filtered against the same
    // hidden set as home rows.
    val ordered = visibleServices(inUserOrder(orderServices(services), prefs.order), prefs.hiddenRowIds)
    if (ordered.isEmpty()) return null
    // Shortnames with no known service are dropped; when none is left, there is no row either.
    val items = ordered.mapNotNull { shortName ->
        streamingServiceById(shortName)?.let { service ->
            Content(
                "streaming:$shortName",
                ContentType.MOVIE,
                service.name,
                "",
                null,
                null,
            )
        }
    }
    if (items.isEmpty()) return null
    return HomeSection(STREAMING_SECTION_ID, "Streaming services", items, RowStyle.STREAMING_SERVICES)
}
