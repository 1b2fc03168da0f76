/*
 * Renders the top block of a content detail screen: a rating card in the bottom-right corner and,
 * in the bottom-left, a title logo or text, a metadata row, a description and a row of action
 * buttons. For TV shows it picks the episode that Play targets and builds a Play or Resume label,
 * then passes that episode back through onPlay. The More button flips local showActions state,
 * which reveals the watched, watchlist and optional like/dislike buttons; PlusTagged badges the
 * last two when feedback is locked. previewKeyEventHandler reports left and right presses on the
 * button row without consuming them, and formatReleaseDate turns a found release date into the
 * metadata label.
 */
package com.dallevan.app.ui.detail

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.history.EpisodeStatus
import com.dallevan.app.data.history.nextEpisodeAfterWatched
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.ui.components.HeroIconButton
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.components.PlusBadge
import com.dallevan.app.ui.theme.ArcAccent
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary
import com.dallevan.app.ui.theme.TextTertiary
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Dark drop shadow shared by the fallback title, the metadata text and the description; the logo
 * image and the rating card do not use it.
 */
private val HeroTextShadow = Shadow(
    color = Color.Black.copy(alpha = 0.85f),
    offset = Offset(0f, 2f),
    blurRadius = 10f
)

/**
 * Stateless apart from showActions: watched, watchlist, trailer and feedback state all come in as
 * parameters, and every click only calls back, so the caller must update those flags for icons and
 * labels to change.
 */
@Composable
fun DetailHeroSection(
    content: Content,
    playFocusRequester: FocusRequester,
    onPlay: (Episode?) -> Unit,
    onWatched: () -> Unit,
    onWatchlist: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
    navUpFocusRequester: FocusRequester? = null,
    onKeyLeft: () -> Unit = {},
    onKeyRight: () -> Unit = {},
    isInMyList: Boolean = false,
    isWatched: Boolean = false,
    onTrailer: (() -> Unit)? = null,
    trailerSelected: Boolean = true,
    feedback: Feedback? = null,
    onFeedback: ((Feedback) -> Unit)? = null,
    feedbackLocked: Boolean = false,
    state: ReleaseDateState = ReleaseDateState.Idle,
    compact: Boolean = false,
    heroOffset: Dp = 0.dp,
    entry: ContinueWatchingEntry? = null,
    /** Episode watch statuses, used to pick the next episode to play. */
    episodeStatuses: Map<String, EpisodeStatus> = emptyMap(),
) {
    // In compact mode the hero is the screen height minus 176dp, but never below 320dp: a 720dp
    // screen gives 544dp, and a 400dp screen gives 224dp, which is raised to 320dp. Outside
    // compact mode a 720dp screen gives 432dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Hero fills 60% of viewport at rest.
    val heroHeight = if (compact) (screenHeight - 176.dp).coerceAtLeast(320.dp) else screenHeight * 0.6f
    // Common lower padding to align hero content bottoms with focus bar
    val bottomPadding = 24.dp
    val focusBarHeight = 52.dp
    // Starts hidden on each new composition and is changed only by the More button's click.
    var showActions by remember { mutableStateOf(false) }

    // A resume target needs both a season number and an episode number on the entry. The first
    // season and episode with matching numbers are taken, and the result is null when either is
    // missing from content.seasons.
    val resumeEpisode: Episode? = if (entry?.seasonNumber != null && entry.episodeNumber != null) {
        content.seasons.firstOrNull { it.seasonNumber == entry.seasonNumber }
            ?.episodes?.firstOrNull { it.episodeNumber == entry.episodeNumber }
    } else null

    // TV always targets a specific episode (resume S/E → next after watched → first episode); movies no episode.
    val episode: Episode? = if (content.type == ContentType.TV_SHOW) {
        // If there are no seasons, or the first season has no episodes, this stays null. The label
        // then gets no S/E suffix and onPlay receives null, just as it does for movies.
        resumeEpisode
            ?: nextEpisodeAfterWatched(content.seasons, episodeStatuses)
            ?: content.seasons.firstOrNull()?.episodes?.firstOrNull()
    } else null
    // Depends only on whether an entry exists, so the label reads Resume even when the entry's
    // episode could not be matched and a fallback episode was chosen.
    val isResume = entry != null
    // For example, a show resumed at season 2 episode 5 reads "Resume S2E5", and a movie with no
    // entry reads "Play".
    val buttonLabel = (if (isResume) "Resume" else "Play") +
        if (content.type == ContentType.TV_SHOW && episode != null) " S${episode.seasonNumber}E${episode.episodeNumber}" else ""

    // The box is at least heroHeight tall but can grow with its content. Both children are
    // bottom-aligned and shifted by heroOffset, so they move together.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = heroHeight)
    ) {
        // Rating — bottom-aligned half on the rating floor.
        content.rating?.let { rating ->
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .offset(y = heroOffset)
                    // Fixed inset from the focus bar (half a bar's height).
                    .padding(
                        end = MangoDimens.screenPaddingHorizontal,
                        bottom = if (compact) bottomPadding else focusBarHeight / 2 + bottomPadding,
                    )
                    // Half on the rating floor outside compact mode.
                    .graphicsLayer { translationY = if (compact) 0f else size.height / 2f }
                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                    .padding(horizontal = if (compact) 14.dp else 20.dp, vertical = if (compact) 8.dp else 14.dp)
            ) {
                // Outside compact mode the card's graphicsLayer pushes it down by half its own
                // measured height, so its vertical middle sits on the padded base line. This is a
                // draw-time shift, so layout still reserves the unshifted position.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Star, null, modifier = Modifier.height(if (compact) 16.dp else 22.dp), tint = ArcAccent)
                    Spacer(Modifier.width(if (compact) 6.dp else 8.dp))
                    Column {
                        // Rounds to one decimal using the default locale, so 8.46 shows as 8.5,
                        // and some locales use a comma instead of a point.
                        Text(String.format("%.1f", rating), color = TextPrimary, fontWeight = FontWeight.Bold,
                            style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge)
                        Text("IMDb Rating", color = TextSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }

        // Main hero content slammed to the bottom, scaled for compact
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .offset(y = heroOffset)
                .then(if (compact) Modifier.fillMaxSize() else Modifier)
                .padding(
                    start = MangoDimens.screenPaddingHorizontal,
                    top = if (compact) 95.dp else 0.dp,
                    end = MangoDimens.screenPaddingHorizontal,
                    bottom = bottomPadding
                )
                .widthIn(max = 780.dp),
            verticalArrangement = if (compact) Arrangement.Top else Arrangement.Bottom
        ) {
            // Transparent Title Logo or Styled Text
            if (content.logoUrl != null) {
                // The logo gets a fixed box and is fitted inside it keeping its aspect ratio,
                // aligned to the left edge. In compact mode it is also nudged 16dp left.
                AsyncImage(
                    model = content.logoUrl,
                    contentDescription = content.title,
                    modifier = Modifier
                        .size(if (compact) 420.dp else 380.dp, if (compact) 116.dp else 100.dp)
                        .then(if (compact) Modifier.offset(x = (-16).dp) else Modifier),
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Fit
                )
            } else {
                // Shown only when there is no logo URL. Long titles wrap to two lines and are then
                // cut with an ellipsis.
                Text(content.title, color = TextPrimary,
                    style = MaterialTheme.typography.displayLarge.copy(shadow = HeroTextShadow),
                    overflow = TextOverflow.Ellipsis, maxLines = 2)
            }

            Spacer(Modifier.height(if (compact) 8.dp else 14.dp))

            // Metadata row — release date · duration · age pill · genres
            Row(verticalAlignment = Alignment.CenterVertically) {
                val baseStyle = if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleMedium
                val metaStyle = baseStyle.copy(shadow = HeroTextShadow)

                // A found date that fails to parse falls back to the content year. While the date
                // is loading or idle nothing is shown, so the date can appear later and shift the
                // rest of the row.
                val dateLabel = when (state) {
                    is ReleaseDateState.Found -> formatReleaseDate(state.releaseDate) ?: content.year?.toString()
                    ReleaseDateState.NotFound -> content.year?.toString()
                    ReleaseDateState.Loading, ReleaseDateState.Idle -> null
                }

                // With runtimeMinutes = 135 this adds "2h 15m", and 45 gives "0h 45m". Joined with
                // three spaces, a full entry reads like "Mar 4, 2021   2h 15m".
                val infoList = mutableListOf<String>()
                dateLabel?.let { infoList.add(it) }
                content.runtimeMinutes?.let { mins -> infoList.add("${mins / 60}h ${mins % 60}m") }

                // When there is neither a date nor a runtime, the text is skipped. The age pill
                // and genres still keep their leading 12dp spacers, so the row then starts with a
                // gap.
                if (infoList.isNotEmpty()) {
                    Text(
                        infoList.joinToString("   "),
                        color = Color.White,
                        fontWeight = FontWeight.Medium,
                        style = metaStyle
                    )
                }

                // The age rating is drawn as a small outlined pill with the rating text inside.
                content.ageRating?.let { rating ->
                    Spacer(Modifier.width(12.dp))
                    Box(Modifier.border(BorderStroke(1.dp, TextTertiary), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                        Text(rating, color = Color.White, style = MaterialTheme.typography.labelSmall)
                    }
                }

                // Genre names are joined with bullets, for example "Drama  •  Crime".
                if (content.genres.isNotEmpty()) {
                    Spacer(Modifier.width(12.dp))
                    Text(
                        content.genres.joinToString("  •  ") { it.name },
                        color = Color.White,
                        fontWeight = FontWeight.Medium,
                        style = metaStyle
                    )
                }
            }

            if (compact) {
                // In compact mode with fillMaxSize, this Spacer(weight 1f) absorbs
                // the leftover vertical height between the top content and the actions row.
                Spacer(Modifier.weight(1f))
            }

            // A blank description is skipped together with the spacer above it.
            if (content.description.isNotBlank()) {
                Spacer(Modifier.height(if (compact) 8.dp else 16.dp))
                Text(
                    content.description,
                    color = Color.White,
                    style = (if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge).copy(shadow = HeroTextShadow),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (compact) 2 else 4
                )
            }

            Spacer(Modifier.height(if (compact) 16.dp else 28.dp))

            // The handler is remembered per pair of callbacks, so it is rebuilt only when either
            // lambda changes. It sees key events in the preview pass, before the buttons inside
            // the row do.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.onPreviewKeyEvent(remember(onKeyLeft, onKeyRight) { previewKeyEventHandler(onKeyLeft, onKeyRight) })
            ) {
                // The caller can move focus here through playFocusRequester. The click sends the
                // episode computed above, which is always null for movies.
                MangoButton(
                    text = buttonLabel, icon = Icons.Filled.PlayArrow, onClick = { onPlay(episode) },
                    style = MangoButtonStyle.LIGHT, focusRequester = playFocusRequester,
                    upFocusRequester = navUpFocusRequester, compact = compact,
                )
                // The Trailer button exists only when a trailer callback is given. Its ring
                // override is on whenever trailerSelected is false.
                if (onTrailer != null) {
                    Spacer(Modifier.width(if (compact) 10.dp else 16.dp))
                    MangoButton(
                        text = "Trailer", icon = Icons.Filled.Theaters, onClick = onTrailer,
                        style = MangoButtonStyle.GLASS, upFocusRequester = navUpFocusRequester,
                        compact = compact,
                        ringOverride = !trailerSelected,
                    )
                }
                // This gap follows the primary buttons even while the action buttons are hidden,
                // so it always sits before the More button.
                Spacer(Modifier.width(if (compact) 10.dp else 16.dp))

                // Shown only after the More button flips showActions; each More click also calls
                // onMore. The hidden buttons grow and shrink from their left edge, which slides
                // the More button right or left.
                AnimatedVisibility(
                    visible = showActions,
                    enter = fadeIn() + expandHorizontally(expandFrom = Alignment.Start),
                    exit = fadeOut() + shrinkHorizontally(shrinkTowards = Alignment.Start)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The filled or outlined icon and the label follow isWatched, so the
                        // caller must flip that flag to change them.
                        HeroIconButton(
                            icon = if (isWatched) Icons.Filled.CheckCircle else Icons.Outlined.CheckCircle,
                            contentDescription = if (isWatched) "Remove from Watched" else "Mark as watched",
                            onClick = onWatched, upFocusRequester = navUpFocusRequester, compact = compact,
                        )
                        Spacer(Modifier.width(if (compact) 10.dp else 16.dp))
                        HeroIconButton(
                            icon = if (isInMyList) Icons.Filled.Check else Icons.Filled.Add,
                            contentDescription = if (isInMyList) "Remove from Watchlist" else "Add to Watchlist",
                            onClick = onWatchlist, upFocusRequester = navUpFocusRequester, compact = compact,
                        )
                        Spacer(Modifier.width(if (compact) 10.dp else 16.dp))

                        // Like and dislike appear only when an onFeedback callback is given. Both
                        // buttons still receive feedbackLocked, and PlusTagged adds the badge when
                        // it is true.
                        if (onFeedback != null) {
                           PlusTagged(locked = feedbackLocked) {
                              FeedbackLikeButton(feedback, feedbackLocked, onFeedback, navUpFocusRequester, compact)
                           }
                           Spacer(Modifier.width(if (compact) 10.dp else 16.dp))
                           PlusTagged(locked = feedbackLocked) {
                              FeedbackDislikeButton(feedback, feedbackLocked, onFeedback, navUpFocusRequester, compact)
                           }
                           Spacer(Modifier.width(if (compact) 10.dp else 16.dp))
                        }
                    }
                }

                // More options (⋮) — always visible, controls actions expand
                HeroIconButton(
                    icon = Icons.Filled.MoreVert,
                    contentDescription = "More options",
                    onClick = { showActions = !showActions; onMore() },
                    upFocusRequester = navUpFocusRequester, compact = compact
                )
            }
        }
    }
}

// Marks a locked action with a PLUS badge at its top-right.
@Composable
private fun PlusTagged(locked: Boolean, content: @Composable () -> Unit) {
    // When unlocked, the content is emitted directly with no wrapping Box. When locked, the badge
    // is overlaid on the content's top-right corner.
    if (!locked) { content(); return }
    Box {
        content()
        PlusBadge(Modifier.align(Alignment.TopEnd), fontSize = 7.sp)
    }
}

/** Left and right on the hero's buttons call back on key down; the key still moves focus. */
private fun previewKeyEventHandler(onKeyLeft: () -> Unit, onKeyRight: () -> Unit): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown) {
        // Only key-down events trigger the callbacks. The handler always returns false, so left
        // and right still move focus between buttons, and other keys pass through untouched.
        when (event.key) {
            Key.DirectionLeft -> onKeyLeft()
            Key.DirectionRight -> onKeyRight()
        }
    }
    false
}

/**
 * Reads the leading "yyyy-MM-dd" part of the string and writes a US-style date, so "2021-03-04"
 * becomes "Mar 4, 2021". Text after the date is ignored. The parser is lenient, so out-of-range
 * fields roll over: "2021-13-01" becomes "Jan 1, 2022". A string that cannot be parsed makes
 * runCatching return null, and the caller then falls back to the year.
 */
private fun formatReleaseDate(isoDate: String): String? = runCatching {
    val input = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate) ?: return null
    val output = SimpleDateFormat("MMM d, yyyy", Locale.US)
    output.format(input)
}.getOrNull()
