/*
 * Builds the Home rows settings pane as a small page machine driven by one saved string: a hub
 * listing one card per source, the streaming-tiles page, or a per-add-on page keyed
 * "addon:<providerId>". The hub and both list pages read the same three view-model flows and the
 * same `order` list, which is the Home rows with the preferences applied. Toggles and moves go
 * straight back to the view model, and the flows then recompose the pane. Focus is passed along by
 * hand: a hub card remembers which card was opened, and a list page pulls focus onto its first
 * cell after a short delay.
 */
package com.dallevan.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.saveable.rememberSaveable
import com.dallevan.app.ui.components.FilterPill
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.mangoSurface
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import com.dallevan.app.ui.theme.textTertiary
import kotlinx.coroutines.delay

/**
 * Home shelves and streaming tiles: a hub of cards (one per add-on, plus streaming), each opening
 * a simple on/off and up/down ordering page. OK on a name toggles it on Home; the arrows move it.
 */
@Composable
fun ColumnScope.HomeRowsSettingsContent(
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    model: HomeRowsViewModel = viewModel(),
) {
    // All three flows are collected with lifecycle awareness, so a change to rows, preferences or
    // services recomposes whichever page is open.
    val state by model.uiState.collectAsStateWithLifecycle()
    val prefs by model.preferences.collectAsStateWithLifecycle()
    val services by model.services.collectAsStateWithLifecycle()

    // "hub", "streaming", or "addon:<providerId>".
    var page by rememberSaveable { mutableStateOf(HUB) }
    // The hub card we descended from. Back pops to the hub with focus restored to this card.
    var lastOpened by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain `remember`, not saveable, so after state restoration `lastOpened` can name a card
    // whose requester has not been put back into the map yet. Each requester is created once per
    // card key and then reused.
    val cardFocus = androidx.compose.runtime.remember { mutableMapOf<String, FocusRequester>() }

    // Only active off the hub, so Back on the hub itself is left to outer handlers.
    BackHandler(enabled = page != HUB) { page = HUB }

    // Returning to the hub puts focus back on the card the user opened.
    LaunchedEffect(page) {
        if (page == HUB) {
            // `requestFocus` is wrapped in `runCatching`: the card may be missing from the map or
            // not yet attached when this effect runs, and a miss just leaves focus where it is.
            lastOpened?.let { key -> runCatching { cardFocus[key]?.requestFocus() } }
        }
    }

    // `loaded` is null while loading and when there are no add-ons, so every add-on path below is
    // guarded on it.
    val loaded = state as? HomeRowsUiState.Loaded
    val rawHomeRows = loaded?.rows.orEmpty()

    // Fall back to the hub when the open page no longer has anything behind it.
    LaunchedEffect(loaded, page) {
        // Example: with page "addon:x", if provider x disappears from `loaded.addons`, the page
        // resets to the hub on the next run. The check is skipped while loading, so a reload does
        // not kick the user out.
        if (page.startsWith(ADDON_PREFIX) && loaded != null &&
            loaded.addons.none { ADDON_PREFIX + it.providerId == page }
        ) { page = HUB }
        // The streaming page has nothing to show without services, so it also falls back.
        if (page == STREAMING && services.isEmpty()) page = HUB
    }

    // The full Home order as row ids. It is recomputed only when the raw rows or the preferences
    // change, and both the pages and the hub summaries slice it.
    val order = remember(rawHomeRows, prefs) { prefs.applyOrder(rawHomeRows).map { it.id } }
    // Titles are looked up by id later and fall back to the id itself when a row has no entry.
    val titleById = remember(rawHomeRows) { rawHomeRows.associate { it.id to it.title } }
    // A single hidden-id set serves both rows and streaming services, which are checked through
    // `isServiceVisible`.
    val hiddenRowIds = prefs.hiddenRowIds

    // The same guards as the fallback effect are repeated here. The effect runs only after
    // composition, so without these checks a stale page would render for a frame before resetting;
    // instead the hub is drawn straight away.
    if (page == STREAMING && services.isNotEmpty()) {
        val sOrder = services
        // Converted to a set so the per-entry `in` check below does not rescan the list.
        val visibleSvcs = sOrder.filter { com.dallevan.app.data.provider.isServiceVisible(it, hiddenRowIds) }.toSet()
        val entries = sOrder.map { id ->
            ListEntry(id, com.dallevan.app.data.provider.streamingServiceById(id)?.name ?: id, id in visibleSvcs)
        }
        ListPage(
            scope = this,
            title = "Streaming tiles",
            subtitle = "The order here is the order of the tiles on Home",
            entries = entries,
            onToggle = { id, on -> model.setServiceVisible(id, on) },
            onMove = { id, targetIndex -> model.moveServiceWithin(sOrder, sOrder, id, targetIndex) },
            onBack = { page = HUB },
            navFocusRequester = navFocusRequester,
            contentFocusRequester = contentFocusRequester,
            sidebarFocusRequester = sidebarFocusRequester,
        )
    } else if (page.startsWith(ADDON_PREFIX) && loaded != null &&
        loaded.addons.any { ADDON_PREFIX + it.providerId == page }
    ) {
        // `first` cannot throw here because the `any` check in the branch condition already
        // matched the same predicate.
        val addon = loaded.addons.first { ADDON_PREFIX + it.providerId == page }
        val addonIds = addon.rows.map { it.id }.toSet()
        // Keeps the global Home order while narrowing to this add-on's rows. Example: with order
        // [a1, b1, a2] and add-on rows {a1, a2}, this gives [a1, a2], and `moveRowWithin` receives
        // both lists so a move inside the slice can be mapped back onto the full order.
        val addonOrder = order.filter { it in addonIds }
        val entries = addonOrder.map { id ->
            ListEntry(id, titleById[id] ?: id, on = id !in hiddenRowIds)
        }
        ListPage(
            scope = this,
            title = addon.name,
            subtitle = "The order here is the order of these rows on Home",
            entries = entries,
            onToggle = { id, on -> model.setRowVisible(id, on) },
            onMove = { id, targetIndex -> model.moveRowWithin(order, addonOrder, id, targetIndex) },
            onBack = { page = HUB },
            navFocusRequester = navFocusRequester,
            contentFocusRequester = contentFocusRequester,
            sidebarFocusRequester = sidebarFocusRequester,
        )
    } else {
        // Hub: one card per source, carrying the current on-Home list as the subtitle.
        val cards = buildList {
            // The streaming card only exists when there are services, which matches the guard on
            // the streaming page.
            if (services.isNotEmpty()) {
                val on = services.filter { com.dallevan.app.data.provider.isServiceVisible(it, hiddenRowIds) }
                add(HubCard(STREAMING, "Streaming tiles", summary(
                    on.map { com.dallevan.app.data.provider.streamingServiceById(it)?.name ?: it }, services.size,
                )))
            }
            // The order of add-on cards follows `loaded.addons`, not the Home row order.
            loaded?.addons?.forEach { addon ->
                val onIds = order.filter { it !in hiddenRowIds && addon.rows.any { r -> r.id == it } }
                add(HubCard(ADDON_PREFIX + addon.providerId, addon.name, summary(
                    onIds.map { titleById[it] ?: it }, addon.rows.size,
                )))
            }
        }

        val listState = rememberLazyListState()
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            state = listState,
            contentPadding = settingsListPadding,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "header") {
                SettingsSectionHeader(
                    title = "Home rows",
                    description = "Choose which shelves appear on Home and the order they show in. Open one to set it.",
                    horizontalInset = 0.dp,
                )
            }
            // While loading, the streaming card can already be present, so "One moment" only
            // appears when no card is shown at all.
            when (state) {
                is HomeRowsUiState.Loading -> if (cards.isEmpty()) item(key = "loading") {
                    Text("One moment", color = textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 6.dp))
                }
                is HomeRowsUiState.NoAddons -> item(key = "no_addons") { StatusNotice() }
                is HomeRowsUiState.Loaded -> if (cards.isEmpty()) item(key = "no_rows") {
                    Text("No rows available.", color = textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 6.dp))
                }
            }
            // Cards are keyed by page key so focus and item state follow a card rather than its
            // position.
            itemsIndexed(cards, key = { _, c -> c.key }) { index, card ->
                HubCardRow(
                    card = card,
                    onClick = { lastOpened = card.key; page = card.key },
                    requester = cardFocus.getOrPut(card.key) {
                        // The first card is where focus lands when entering the content pane.
                        if (index == 0) contentFocusRequester else FocusRequester()
                    },
                    navFocusRequester = navFocusRequester,
                    sidebarFocusRequester = sidebarFocusRequester,
                )
            }
            // The footer spacer and help text are dropped when the empty-state notices above are
            // shown instead.
            if (cards.isNotEmpty()) {
                item(key = "footer") { Spacer(modifier = Modifier.height(2.dp)) }
                item(key = "footer_text") {
                    Text(
                        "Build your own: open your add-ons screen, then on an add-on choose Manage row. "
                            + "You can reorder and rename rows and save the layout for anyone to install. "
                            + "Or turn rows on or off and reorder them from TV browse; changes save instantly.",
                        color = textTertiary, style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** One source card in the hub. */
private data class HubCard(val key: String, val title: String, val subtitle: String)

/**
 * Page keys. An add-on page key is `ADDON_PREFIX` plus the provider id, matched by plain string
 * equality throughout.
 */
private const val HUB = "hub"
private const val STREAMING = "streaming"
private const val ADDON_PREFIX = "addon:"

/**
 * Builds a card subtitle from at most four names. Example: five of seven rows on, named A to E,
 * gives "5 of 7 on · A, B, C, D …". With none on it gives just "0 of 3 on".
 */
private fun summary(on: List<String>, total: Int): String {
    val shown = on.take(4).joinToString(", ")
    val more = if (on.size > 4) " …" else ""
    return "${on.size} of $total on" + if (on.isEmpty()) "" else " · $shown$more"
}

/** A full-width hub card that drills into a source's page. */
@Composable
private fun HubCardRow(
    card: HubCard,
    onClick: () -> Unit,
    requester: FocusRequester,
    navFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
) {
    val shape = RoundedCornerShape(MangoDimens.cardCornerRadius)
    // Up from a card goes to the top navigation and left goes to the sidebar; `requester` is what
    // lets Back refocus this card.
    TvFocusSurface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        focusedScale = 1.02f,
        containerColor = mangoSurface,
        focusRequester = requester,
        upFocusRequester = navFocusRequester,
        leftFocusRequester = sidebarFocusRequester,
        contentColor = textPrimary,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(card.title, color = textPrimary, style = MaterialTheme.typography.titleSmall)
                // Kept to one ellipsized line, since a summary can hold up to four names.
                Text(
                    card.subtitle, color = textSecondary, style = MaterialTheme.typography.labelSmall,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.Filled.KeyboardArrowRight, null, tint = textSecondary)
        }
    }
}

/**
 * A source's list page: its rows with on/off switches and move arrows, plus Back. Shared by the
 * Home-rows per-add-on pages and the streaming-tiles page via [ListEntry].
 */
@Composable
private fun ListPage(
    scope: ColumnScope,
    title: String,
    subtitle: String,
    entries: List<ListEntry>,
    onToggle: (id: String, on: Boolean) -> Unit,
    onMove: (id: String, targetIndex: Int) -> Unit,
    onBack: () -> Unit,
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
) {
    // On entry, drop focus straight onto the first item cell. Items render a beat after this page
    // mounts (and only exist if the add-on has rows), so wait briefly and swallow a miss rather than
    // crash.
    val firstCellFocus = remember { FocusRequester() }
    // A 60 ms wait gives the lazy list time to compose its first item. If there are no entries,
    // the requester never attaches and `runCatching` absorbs the failure.
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { firstCellFocus.requestFocus() }
    }

    Text(title, color = textPrimary, style = MaterialTheme.typography.titleMedium)
    Text(subtitle, color = textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(bottom = 6.dp),
    ) {
        // On list pages `contentFocusRequester` is attached to Back instead of a hub card, so
        // entering the content pane from outside lands here.
        FilterPill(
            text = "‹ Back",
            selected = false,
            onClick = onBack,
            upFocusRequester = navFocusRequester,
            focusRequester = contentFocusRequester,
            leftFocusRequester = sidebarFocusRequester,
        )
        // The count comes from `entries`, so it reflects exactly what this page lists.
        Text(
            "${entries.count { it.on }} of ${entries.size} on Home. OK on a name turns it on or off; " +
                "OK on ▲ or ▼ moves it up or down.",
            color = textTertiary, style = MaterialTheme.typography.bodySmall,
        )
    }
    // The early return skips the list, so `firstCellFocus` stays unattached and the delayed
    // request above fails quietly.
    if (entries.isEmpty()) {
        Text(
            "Nothing to show here.", color = textSecondary, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
        return
    }
    // `ListPage` is not a `ColumnScope` extension, so the caller's scope is passed in to reach
    // `weight` and let the list fill the remaining height.
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = with(scope) { Modifier.fillMaxWidth().weight(1f) },
        contentPadding = settingsListPadding,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Each item's move callback is given the target index, not the step: an entry at index 2
        // sends 1 for ▲ and 3 for ▼.
        itemsIndexed(
            items = entries,
            key = { _, e -> e.id },
        ) { index, entry ->
            ItemLine(
                position = index,
                entry = entry,
                canUp = index > 0,
                canDown = index < entries.lastIndex,
                requester = if (index == 0) firstCellFocus else null,
                onToggle = { onToggle(entry.id, !entry.on) },
                onMove = { dir -> onMove(entry.id, index + dir) },
            )
        }
    }
}

/** A slim on/off switch for the dense list. */
@Composable
private fun RowSwitch(on: Boolean) {
    // When on, the colours invert and the knob sits at the end; when off, a dark track with the
    // knob at the start.
    val track = if (on) textPrimary else mangoBackground
    val border = if (on) textPrimary else textTertiary
    val shape = RoundedCornerShape(9.dp)
    Box(
        modifier = Modifier
            .size(width = 34.dp, height = 18.dp)
            .background(track, shape)
            .border(1.5.dp, border, shape)
            .padding(2.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier
                .size(12.dp)
                .background(if (on) mangoBackground else textTertiary, CircleShape),
        )
    }
}

/**
 * One list row: a focusable name cell that toggles on or off, followed by up and down arrows that
 * report a step of -1 or +1 to the caller.
 */
@Composable
private fun ItemLine(
    position: Int,
    entry: ListEntry,
    canUp: Boolean,
    canDown: Boolean,
    requester: FocusRequester?,
    onToggle: () -> Unit,
    onMove: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The name cell turns the row on or off.
        TvFocusSurface(
            onClick = onToggle,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(MangoDimens.cardCornerRadius),
            focusedScale = 1.01f,
            containerColor = mangoSurface,
            focusRequester = requester,
            contentColor = textPrimary,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp).height(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the zero-based list index, so the first entry is numbered 0.
                Text(
                    "$position", color = textTertiary, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.width(28.dp),
                )
                Text(
                    entry.title, color = if (entry.on) textPrimary else textTertiary,
                    style = MaterialTheme.typography.bodyMedium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(10.dp))
                RowSwitch(on = entry.on)
            }
        }
        // The arrows are always composed. At the ends, `canUp` or `canDown` only disables them, so
        // the row keeps the same layout and focus targets.
        ArrowButton(up = true, enabled = canUp, label = entry.title, onClick = { onMove(-1) })
        ArrowButton(up = false, enabled = canDown, label = entry.title, onClick = { onMove(+1) })
    }
}

@Composable
private fun ArrowButton(up: Boolean, enabled: Boolean, label: String, onClick: () -> Unit) {
    // A disabled arrow still takes focus and clicks; the click is just ignored, and the icon is
    // dimmed to 35% alpha.
    TvFocusSurface(
        onClick = { if (enabled) onClick() },
        modifier = Modifier.size(width = 44.dp, height = 32.dp),
        shape = RoundedCornerShape(MangoDimens.cardCornerRadius),
        containerColor = mangoSurface,
        contentColor = textPrimary,
    ) {
        Icon(
            imageVector = if (up) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
            contentDescription = if (up) "Move $label up" else "Move $label down",
            modifier = Modifier.align(Alignment.Center).size(22.dp),
            tint = if (enabled) textPrimary else textTertiary.copy(alpha = 0.35f),
        )
    }
}
