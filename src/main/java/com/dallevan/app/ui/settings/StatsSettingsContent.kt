/*
 * Shows the watch-stats pane. A StatsViewModel supplies a Plus flag and a StatsUiState. The pane
 * renders a Plus ask when Plus is off, a loading line, a retry button on error, or, once Ready, a
 * LazyColumn of blocks. Each block draws one view of the same WatchStats: total hours with the
 * weekly change, counts, a movie/show split bar, a weekly heat grid, weekday bars, top titles and
 * a recap. A two-step reset row closes the list and calls viewModel.reset only after confirmation.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.data.stats.WatchStats
import com.dallevan.app.data.stats.WeekDirection
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.plus.STATS_ASK
import com.dallevan.app.ui.theme.arcAccent
import com.dallevan.app.ui.theme.mangoSurface
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

/**
 * Loading, Ready and Error drive the three branches of the when below. Ready's truncated flag adds
 * a note under the blocks.
 */
sealed interface StatsUiState {
    data object Loading : StatsUiState
    data class Ready(val stats: WatchStats, val truncated: Boolean) : StatsUiState
    data object Error : StatsUiState
}

/**
 * Converts milliseconds to hours with one decimal. Locale.US keeps the decimal point a dot; for
 * example, 5,400,000 ms gives "1.5 h".
 */
private fun hours(ms: Long) = String.format(Locale.US, "%.1f h", ms / 3_600_000.0)

/** One stats card the D-pad can land on, so the list scrolls card by card. */
@Composable
fun StatBlock(
    contentFocusRequester: FocusRequester?,
    sidebarFocusRequester: FocusRequester,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onClick is empty and glow is off, so the slight 1.01 scale is the only sign of focus while
    // the LazyColumn scrolls to the card. contentFocusRequester may be null for cards that need no
    // direct focus.
    TvFocusSurface(
        onClick = {},
        modifier = Modifier.fillMaxWidth(),
        focusedScale = 1.01f,
        containerColor = mangoSurface,
        focusRequester = contentFocusRequester,
        leftFocusRequester = sidebarFocusRequester,
        glow = false,
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
private fun Caption(text: String) = Text(text, color = textSecondary, style = MaterialTheme.typography.bodySmall)

/**
 * Shows total time and the change against the previous week. The change line is skipped when
 * weekChange is null.
 */
@Composable
fun HeroBlock(stats: WatchStats) {
    Caption("Total watch time")
    Text(hours(stats.totalMs), color = textPrimary, style = MaterialTheme.typography.headlineMedium)
    stats.weekChange?.let {
        Caption(
            when (it.direction) {
                WeekDirection.UP -> "Up ${it.percent}% on the week before"
                WeekDirection.DOWN -> "Down ${it.percent}% on the week before"
                WeekDirection.SAME -> "Same as the week before"
            },
        )
    }
}

@Composable
fun TilesBlock(stats: WatchStats) {
    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // Four counts sit side by side in a fixed order, each value above its label.
        listOf("Movies" to stats.movies, "Shows" to stats.shows, "Episodes" to stats.episodes, "Active days" to stats.activeDays)
            .forEach { (label, value) ->
                Column {
                    Text("$value", color = textPrimary, style = MaterialTheme.typography.titleLarge)
                    Caption(label)
                }
            }
    }
}

@Composable
fun SplitBlock(stats: WatchStats) {
    Caption("Movies ${hours(stats.movieMs)} · Shows ${hours(stats.showMs)}")
    // This guard prevents a division by zero when nothing was watched. For example, 3 h of movies
    // out of 4 h total gives 0.75.
    val movieShare = if (stats.totalMs > 0) stats.movieMs.toFloat() / stats.totalMs else 0f
    Row(Modifier.fillMaxWidth().height(8.dp).background(mangoSurfaceHigh, RoundedCornerShape(4.dp))) {
        // Compose rejects a weight of zero, so each part is drawn only when its share is above 0
        // or below 1. At 0.75 the accent takes three quarters of the bar and an empty Box takes
        // the rest.
        if (movieShare > 0f) Box(Modifier.weight(movieShare).height(8.dp).background(arcAccent, RoundedCornerShape(4.dp)))
        if (movieShare < 1f) Box(Modifier.weight(1f - movieShare))
    }
}

@Composable
fun HeatBlock(stats: WatchStats) {
    // The week count is the cell count divided by seven, rounded down; 84 cells read as 12 weeks.
    Caption("Last ${stats.heat.size / 7} weeks")
    // One column per week, oldest on the left.
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // Each chunk of seven cells becomes one column. A cell count that is not a multiple of
        // seven leaves a shorter last column.
        stats.heat.chunked(7).forEach { week ->
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Level 0 uses the plain surface. Any other level sets alpha to level / 4, so
                // level 2 draws the accent at half strength and level 4 at full.
                week.forEach { cell ->
                    Box(
                        Modifier.size(10.dp).background(
                            if (cell.level == 0) mangoSurfaceHigh else arcAccent.copy(alpha = cell.level / 4f),
                            RoundedCornerShape(2.dp),
                        ),
                    )
                }
            }
        }
    }
}

@Composable
fun WeekdayBlock(stats: WatchStats) {
    Caption("By weekday")
    // The busiest weekday sets the full bar width. When every value is 0 or the list is empty, max
    // falls back to 1 so the division below never divides by zero.
    val max = stats.weekdayMs.maxOrNull()?.takeIf { it > 0 } ?: 1L
    stats.weekdayMs.forEachIndexed { i, ms ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Index 0 maps to DayOfWeek.of(1), which is Monday. weekdayMs must hold at most seven
            // values, because DayOfWeek.of throws for numbers outside 1 to 7.
            Text(
                DayOfWeek.of(i + 1).getDisplayName(TextStyle.SHORT, Locale.US),
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.size(width = 36.dp, height = 16.dp),
            )
            Box(Modifier.weight(1f)) {
                // Bar width is ms / max. For example, 2 h against a 4 h maximum fills half the
                // row. A day with zero time gets no bar at all.
                if (ms > 0) Box(Modifier.fillMaxWidth(ms.toFloat() / max).height(10.dp).background(arcAccent, RoundedCornerShape(3.dp)))
            }
        }
    }
}

@Composable
fun TopBlock(stats: WatchStats) {
    Caption("Your top titles")
    if (stats.top.isEmpty()) Caption("Nothing watched yet")
    // Ranks start at 1 and follow the list's order. An empty list prints only the caption above.
    stats.top.forEachIndexed { i, title ->
        Text("${i + 1}. ${title.title} · ${hours(title.watchedMs)}", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun RecapBlock(stats: WatchStats) {
    // The recap is a rounded panel on the higher surface, showing its heading, hours text and
    // caption lines exactly as given.
    Column(
        Modifier.fillMaxWidth().background(mangoSurfaceHigh, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stats.recap.heading, color = textPrimary, style = MaterialTheme.typography.titleLarge)
        Text(stats.recap.hours, color = textPrimary, style = MaterialTheme.typography.headlineSmall)
        stats.recap.lines.forEach { Caption(it) }
    }
}

@Composable
fun ColumnScope.StatsSettingsContent(
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    onOpenPlus: () -> Unit,
    viewModel: StatsViewModel = viewModel(),
) {
    // Both flows are read as Compose state, so a change in Plus status or in load state recomposes
    // the pane.
    val plus by viewModel.plus.collectAsState()
    val state by viewModel.state.collectAsState()
    // Without Plus, only the ask is drawn and the function returns before the stats branches.
    if (!plus.active) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(STATS_ASK.headline, color = textPrimary, style = MaterialTheme.typography.titleMedium)
            Caption(STATS_ASK.subline)
            MangoButton(
                text = "Get Plus",
                icon = Icons.Filled.Star,
                onClick = onOpenPlus,
                focusRequester = contentFocusRequester,
                leftFocusRequester = sidebarFocusRequester,
            )
        }
        return
    }
    // Tracks the two-step reset; when true, the Reset button is replaced by confirm and cancel
    // pills.
    val confirming = remember { mutableStateOf(false) }
    when (val s = state) {
        StatsUiState.Loading -> Caption("Loading your stats…")
        // The error button re-runs viewModel.load and takes content focus so it can be reached at
        // once.
        StatsUiState.Error -> MangoButton(
            text = "Couldn't load your stats. Try again",
            icon = Icons.Filled.Refresh,
            onClick = viewModel::load,
            focusRequester = contentFocusRequester,
            leftFocusRequester = sidebarFocusRequester,
        )
        is StatsUiState.Ready -> LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = settingsListPadding,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val stats = s.stats
            // Only the hero item receives contentFocusRequester, so focus lands there when it
            // moves into the list.
            item(key = "hero") { with(HeroStatsItem(contentFocusRequester, sidebarFocusRequester, stats)) { invoke() } }
            item(key = "tiles") { with(TilesStatsItem(sidebarFocusRequester, stats)) { invoke() } }
            item(key = "split") { with(SplitStatsItem(sidebarFocusRequester, stats)) { invoke() } }
            item(key = "heat") { with(HeatStatsItem(sidebarFocusRequester, stats)) { invoke() } }
            item(key = "weekday") { with(WeekdayStatsItem(sidebarFocusRequester, stats)) { invoke() } }
            item(key = "top") { with(TopStatsItem(sidebarFocusRequester, stats)) { invoke() } }
            item(key = "recap") { RecapContent(stats)() }
            // This note appears only when Ready reports truncated history.
            if (s.truncated) item(key = "truncated") { Caption("Counted from your most recent history only.") }
            item(key = "reset") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (confirming.value) {
                        // Confirming calls reset, then closes the confirmation.
                        RecsPill("Yes, reset stats", false, { viewModel.reset(); confirming.value = false }, null, sidebarFocusRequester)
                        // Cancel only closes the confirmation.
                        RecsPill("Cancel", false, { confirming.value = false })
                    } else {
                        RecsPill("Reset stats", false, { confirming.value = true }, null, sidebarFocusRequester)
                    }
                }
            }
        }
    }
}
