/*
 * Renders a TV seasons block with a row of numbered season pills, a header for the chosen season,
 * a row of episode cards, and a long-press actions dialog. SeasonsSection owns two pieces of
 * state: the picked season index, which the pills write, and the episode whose menu is open, which
 * a card's long press sets. Every dialog action clears that menu episode before it forwards to the
 * caller's callbacks. Watch status is looked up in the statuses map by episodeKey of season and
 * episode number, and it drives both the card badges and the dialog's button labels. The dialog
 * swallows key input until keys have been quiet for a short time after it opens.
 */
package com.dallevan.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.dallevan.app.data.history.EpisodeStatus
import com.dallevan.app.data.history.episodeKey
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.Season
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.components.rememberOpaqueImageRequest
import com.dallevan.app.ui.theme.EdgeSafeBringIntoView
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.progressFill
import com.dallevan.app.ui.theme.progressTrack
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import com.dallevan.app.ui.theme.textTertiary
import com.dallevan.app.ui.theme.watchedGreen
import kotlinx.coroutines.delay

/**
 * Full-size cards share the continue-watching card width, so both rows line up at the same size.
 */
private val EpisodeThumbWidth = MangoDimens.continueWatchingWidth
/**
 * Compact card width; the compact height is derived from it in EpisodeCard.
 */
private val CompactThumbWidth = 224.dp

/**
 * Every callback defaults to a no-op and statuses defaults to empty, so a caller can omit them.
 * With no status map, no card shows a watched or progress badge.
 */
@Composable
fun SeasonsSection(
    seasons: List<Season>,
    modifier: Modifier = Modifier,
    onNavigateUpPastRow: (() -> Unit)? = null,
    onEpisodeClick: (Episode) -> Unit = {},
    statuses: Map<String, EpisodeStatus> = emptyMap(),
    initialSeasonNumber: Int? = null,
    onToggleEpisodeWatched: (Episode, Boolean) -> Unit = { _, _ -> },
    onToggleSeasonWatched: (Season, Boolean) -> Unit = { _, _ -> },
    compact: Boolean = false,
) {
    // Nothing is emitted for an empty list, so everything below can rely on at least one season.
    if (seasons.isEmpty()) return
    // Index the user picked; until then, follow the initial season number. A new seasons list
    // (another title, or a reload) forgets the pick.
    var picked by remember(seasons) { mutableStateOf<Int?>(null) }
    // Example: for seasons numbered 1, 2, 3 with initialSeasonNumber 2, the index is 1. If
    // initialSeasonNumber is null or matches nothing, indexOfFirst gives -1, which is coerced to
    // 0, the first season.
    val selectedIndex = picked
        ?: seasons.indexOfFirst { it.seasonNumber == initialSeasonNumber }.coerceAtLeast(0)
    // The row starts up to two pills before the selection, so index 5 opens with pill 3 first and
    // index 1 opens at 0. This value is used only when the state is first created; later picks do
    // not scroll the row.
    val seasonListState = rememberLazyListState(
        initialFirstVisibleItemIndex = (selectedIndex - 2).coerceAtLeast(0),
    )
    // Only an empty list leaves no season to show, and that returned above.
    val selectedSeason = seasons.getOrNull(selectedIndex) ?: return
    // A non-null value opens EpisodeActionsDialog for that episode, and null keeps it closed.
    var menuEpisode by remember { mutableStateOf<Episode?>(null) }

    Column(modifier = modifier) {
        Text(
            text = "Seasons",
            modifier = Modifier.padding(
                horizontal = MangoDimens.screenPaddingHorizontal,
                vertical = if (compact) 6.dp else 12.dp,
            ),
            color = textPrimary,
            style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
        )
        // The pill row and the episode row below are each wrapped in EdgeSafeBringIntoView.
        EdgeSafeBringIntoView {
        LazyRow(
            state = seasonListState,
            contentPadding = PaddingValues(horizontal = MangoDimens.screenPaddingHorizontal),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = if (onNavigateUpPastRow != null) Modifier.onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                    onNavigateUpPastRow()
                    true
                } else {
                    false
                }
            } else Modifier,
        ) {
            // The LazyRow key is the season number, so season numbers must be unique in the list,
            // because lazy lists reject duplicate keys. A click stores the index of the first
            // season equal to this one.
            items(seasons, key = { it.seasonNumber }) { season ->
                SeasonPill(
                    seasonNumber = season.seasonNumber,
                    selected = season.seasonNumber == selectedSeason.seasonNumber,
                    width = if (compact) 44.dp else 52.dp,
                    onClick = { picked = seasons.indexOf(season) },
                )
            }
        }
        }

        Spacer(Modifier.height(if (compact) 12.dp else 28.dp))

        Row(
            modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The header follows whichever season is selected, its name and its episode count.
            Text(
                text = selectedSeason.name,
                color = textPrimary,
                style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = "${selectedSeason.episodes.size} Episodes",
                color = textTertiary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(if (compact) 8.dp else 16.dp))

        EdgeSafeBringIntoView {
        LazyRow(
            contentPadding = PaddingValues(horizontal = MangoDimens.screenPaddingHorizontal),
            horizontalArrangement = Arrangement.spacedBy(MangoDimens.cardSpacing),
        ) {
            // Episode ids serve as keys, so they must be unique within a season.
            items(selectedSeason.episodes, key = { it.id }) { episode ->
                val status = statuses[episodeKey(episode.seasonNumber, episode.episodeNumber)]
                EpisodeCard(
                    episode = episode,
                    status = status,
                    compact = compact,
                    onClick = { onEpisodeClick(episode) },
                    onLongClick = { menuEpisode = episode },
                )
            }
        }
        }
    }

    // The dialog stays composed only while an episode is set, and every action sets it back to
    // null first, so the menu closes before the callback runs.
    menuEpisode?.let { episode ->
        val status = statuses[episodeKey(episode.seasonNumber, episode.episodeNumber)]
        // An empty season counts as not watched. all() alone would return true for no episodes,
        // and the isNotEmpty guard prevents that. A single episode missing from statuses also
        // makes this false.
        val seasonWatched = selectedSeason.episodes.isNotEmpty() &&
            selectedSeason.episodes.all { e ->
                statuses[episodeKey(e.seasonNumber, e.episodeNumber)]?.watched == true
            }
        EpisodeActionsDialog(
            episode = episode,
            watched = status?.watched == true,
            seasonWatched = seasonWatched,
            onPlay = {
                menuEpisode = null
                onEpisodeClick(episode)
            },
            onToggleWatched = {
                menuEpisode = null
                onToggleEpisodeWatched(episode, status?.watched != true)
            },
            onToggleSeason = {
                menuEpisode = null
                onToggleSeasonWatched(selectedSeason, !seasonWatched)
            },
            onDismiss = { menuEpisode = null },
        )
    }
}

/**
 * The pill is a circle, since size(width) sets both dimensions and the shape is CircleShape.
 */
@Composable
private fun SeasonPill(
    seasonNumber: Int,
    selected: Boolean,
    width: Dp = 52.dp,
    onClick: () -> Unit,
) {
    // The focus state is mirrored locally from TvFocusSurface so the text style can react to it.
    var isFocused by remember { mutableStateOf(false) }
    TvFocusSurface(
        onClick = onClick,
        shape = CircleShape,
        containerColor = if (selected) Color.White else Color.White.copy(
            alpha = 0.12f
        ),
        onFocusChanged = { focused -> isFocused = focused },
        modifier = Modifier.size(width),
    ) {
        Text(
            text = seasonNumber.toString(),
            modifier = Modifier.align(Alignment.Center),
            color = when {
                selected -> Color.Black
                isFocused -> textPrimary
                else -> textSecondary
            },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = if (selected || isFocused) FontWeight.Bold else FontWeight.SemiBold,
        )
    }
}

/**
 * A null status means no badge and no progress bar. A null onLongClick is passed on to
 * TvFocusSurface as is.
 */
@Composable
fun EpisodeCard(
    episode: Episode,
    status: EpisodeStatus?,
    compact: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    val width = if (compact) CompactThumbWidth else EpisodeThumbWidth
    // The compact height keeps a 16:9 ratio: 224 × 9 / 16 = 126 dp.
    val height = if (compact) CompactThumbWidth * 9 / 16 else MangoDimens.continueWatchingHeight
    Column(modifier = Modifier.width(width)) {
        TvFocusSurface(
            onClick = onClick,
            onLongClick = onLongClick,
            shape = RoundedCornerShape(MangoDimens.cardCornerRadius),
            containerColor = mangoSurfaceHigh,
            modifier = Modifier
                .width(width)
                .height(height),
        ) {
            // Without a thumbnail URL only the surface color and the play glyph show.
            if (episode.thumbnailUrl != null) {
                AsyncImage(
                    model = rememberOpaqueImageRequest(episode.thumbnailUrl),
                    contentDescription = episode.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Play affordance glyph.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(44.dp)
                    .background(Color.Black.copy(alpha = 0.55f), CircleShape),
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    tint = textPrimary,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(24.dp),
                )
            }
            when {
                status != null && status.watched -> Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .size(26.dp)
                        .background(watchedGreen, CircleShape),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Check,
                        contentDescription = "Watched",
                        tint = Color.Black,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(16.dp),
                    )
                }
                // The bar appears only for a positive fraction. For example, a fraction of 0.4
                // fills 40% of the card width over the track.
                status != null && status.fraction > 0f -> Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(progressTrack),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(status.fraction)
                            .height(4.dp)
                            .background(progressFill),
                    )
                }
            }
        }
        Spacer(Modifier.height(if (compact) 6.dp else 8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Text(
                text = "${episode.episodeNumber}. ${episode.title}",
                modifier = Modifier.weight(1f),
                color = textPrimary,
                style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The runtime label and its spacer appear only when runtimeMinutes is known, and the
            // title's weight lets it take the remaining width.
            episode.runtimeMinutes?.let { minutes ->
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "${minutes}m",
                    color = textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // A blank description drops both the spacer and the text, so the card ends at the title
        // row.
        if (episode.description.isNotBlank()) {
            Spacer(Modifier.height(if (compact) 2.dp else 4.dp))
            Text(
                text = episode.description,
                color = textSecondary,
                style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Actions menu for an episode: play, or toggle the episode's or the season's watched state. */
@Composable
private fun EpisodeActionsDialog(
    episode: Episode,
    watched: Boolean,
    seasonWatched: Boolean,
    onPlay: () -> Unit,
    onToggleWatched: () -> Unit,
    onToggleSeason: () -> Unit,
    onDismiss: () -> Unit,
) {
    // This requester is attached to the Play button so the open sequence can focus it.
    val firstFocus = remember { FocusRequester() }
    // While armed is false, the preview handler consumes every key event. A key held or repeated
    // as the dialog opens therefore reaches no button. Once set to true, armed is never reset.
    var armed by remember { mutableStateOf(false) }
    // This starts at the open time, so a silent open counts as quiet from the very start.
    var lastKeyMs by remember { mutableStateOf(System.currentTimeMillis()) }
    // Move focus to the Play button, then arm input once no key event
    // has arrived for 300 ms.
    LaunchedEffect(Unit) {
        // Focus is requested only after the wait. runCatching absorbs the exception requestFocus
        // throws if the requester is not attached yet, and focus then stays where it was.
        delay(450)
        runCatching { firstFocus.requestFocus() }
        // The loop polls every 150 ms. For example, opening with no keys gives a first check at
        // 600 ms, where 600 > 300, so input is armed. Keys arriving every 100 ms keep pushing
        // lastKeyMs forward, so arming waits until they stop.
        while (!armed) {
            delay(150)
            if (System.currentTimeMillis() - lastKeyMs > 300) armed = true
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.8f))
                .onPreviewKeyEvent {
                    // Every key event, down or up, restarts the quiet period. Returning !armed
                    // consumes the event until input is armed.
                    lastKeyMs = System.currentTimeMillis()
                    !armed
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 380.dp)
                    .padding(horizontal = 16.dp)
                    .background(mangoSurfaceHigh, RoundedCornerShape(18.dp))
                    .padding(horizontal = 22.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header reads season and episode numbers from the episode itself, not from
                // the selected season.
                Text(
                    text = "S${episode.seasonNumber} · E${episode.episodeNumber}",
                    color = textTertiary,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = episode.title,
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                MangoButton(
                    text = "Play",
                    icon = Icons.Filled.PlayArrow,
                    onClick = onPlay,
                    style = MangoButtonStyle.FILLED,
                    focusRequester = firstFocus,
                    fullWidth = true,
                )
                // The label reflects the current state, and onToggleWatched sends its inverse.
                MangoButton(
                    text = if (watched) "Mark as not watched" else "Mark as watched",
                    icon = Icons.Filled.Check,
                    onClick = onToggleWatched,
                    style = MangoButtonStyle.GLASS,
                    fullWidth = true,
                )
                MangoButton(
                    text = if (seasonWatched) "Mark season as not watched" else "Mark season as watched",
                    icon = Icons.Filled.Check,
                    onClick = onToggleSeason,
                    style = MangoButtonStyle.GLASS,
                    fullWidth = true,
                )
            }
        }
    }
}
