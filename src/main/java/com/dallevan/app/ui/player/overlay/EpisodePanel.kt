/*
 * Shows a show's seasons as one scrolling list inside the player's menu overlay: a header row for
 * each season, then a row for each of its episodes. Seasons with no episodes are skipped. Only the
 * row whose season and episode numbers both match the current ones is marked selected and given
 * the focus requester, which is asked for focus once when the panel opens. Choosing a row reports
 * that row's season and episode numbers through onEpisodeChosen.
 */
package com.dallevan.app.ui.player.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.model.Season
import com.dallevan.app.ui.theme.textSecondary

/** The show's episodes by season; the playing one is marked and takes focus. */
@Composable
fun EpisodePanel(
    seasons: List<Season>,
    currentSeason: Int?,
    currentEpisodeNumber: Int?,
    onEpisodeChosen: (Int, Int) -> Unit,
) {
    // Remembered so the same requester survives recomposition; only the playing episode's row
    // attaches it.
    val current = remember { FocusRequester() }
    // Keyed on Unit, so it runs once on entry. requestFocus throws when no row has attached the
    // requester, for example when currentSeason is null. runCatching then lets the panel open
    // unfocused.
    LaunchedEffect(Unit) { runCatching { current.requestFocus() } }
    MenuOverlayScaffold(title = "Episodes") {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Empty seasons are dropped so that no header appears without episodes below it.
            seasons.filter { it.episodes.isNotEmpty() }.forEach { season ->
                item(key = "season-${season.seasonNumber}") {
                    Text(season.name, color = textSecondary, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
                }
                // Keys join season and episode, for example "2:5", so they differ across seasons
                // and from header keys such as "season-2".
                items(season.episodes, key = { "${it.seasonNumber}:${it.episodeNumber}" }) { episode ->
                    val playing = episode.seasonNumber == currentSeason && episode.episodeNumber == currentEpisodeNumber
                    MenuOptionRow(
                        text = "E${episode.episodeNumber} · ${episode.title}",
                        isSelected = playing,
                        onClick = { onEpisodeChosen(episode.seasonNumber, episode.episodeNumber) },
                        focusRequester = if (playing) current else null,
                    )
                }
            }
        }
    }
}
