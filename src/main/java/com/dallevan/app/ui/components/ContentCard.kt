package com.dallevan.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.RowStyle
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.MangoSurface
import com.dallevan.app.ui.theme.ProgressFill
import com.dallevan.app.ui.theme.ProgressTrack
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary
import com.dallevan.app.ui.theme.TextTertiary
import com.dallevan.app.ui.theme.WatchedGreen

/**
 * Matches ids that are "tt" followed by one or more digits and nothing else, such as "tt123". Only
 * these ids get the fixed logo URL below.
 */
private val IMDB_TITLE = Regex("^tt\\d+$")

/**
 * The poster/backdrop card used across rows:
 *  - focus: a small lift of the card art
 *  - bottom scrim carries the rating while a poster card is focused
 *  - watched badge, optional corner badge and logo, progress bar for Continue Watching
 */
@Composable
fun ContentCard(
    content: Content,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: RowStyle = RowStyle.STANDARD,
    requester: FocusRequester? = null,
    /** Renders the card at two-thirds size. */
    compact: Boolean = false,
    /** Extra size multiplier. */
    scale: Float = 1f,
    /** Width passed through to streaming-service tiles in place of the screen width. */
    fixedWidth: Dp? = null,
    onFocusChanged: (Boolean) -> Unit = {},
    /** Per-row card styling. Null = default poster size with captions. */
    chrome: ServiceCardStyle? = null,
) {
    // Streaming-service rows hand off completely. compact, chrome and the actions menu are not
    // used there, and only scale and fixedWidth are passed on.
    if (style == RowStyle.STREAMING_SERVICES) {
        StreamingTile(content, onClick, modifier, requester, onFocusChanged, scale, fixedWidth)
        return
    }
    val isContinue = style == RowStyle.CONTINUE_WATCHING
    // s combines both size knobs. compact with scale 1.2 gives 2/3 × 1.2 = 0.8, which is under the
    // 0.85 caption threshold, so the captions step down.
    val shrink = if (compact) 2f / 3f else 1f
    val s = shrink * scale
    val wide = chrome?.wide == true
    val radius = chrome?.cornerRadius ?: MangoDimens.cardCornerRadius
    // A chrome width is used as is and ignores s. Its height then follows from the width, so 160dp
    // gives 90dp when wide and 240dp otherwise.
    val cardWidth = chrome?.width
        ?: (if (isContinue) MangoDimens.continueWatchingWidth else MangoDimens.posterWidth) * s
    val cardHeight = when {
        chrome == null -> (if (isContinue) MangoDimens.continueWatchingHeight else MangoDimens.posterHeight) * s
        wide -> cardWidth * 9f / 16f      // widescreen 16:9
        else -> cardWidth * 1.5f          // standard 2:3 poster
    }

    var focused by remember { mutableStateOf(false) }
    // Focus is a quiet lift of the card art.
    val lift by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = MangoMotion.focusTween,
        label = "posterLift",
    )

    /* Continue Watching uses the backdrop, wide cards use the backdrop and fall
       back to the poster, every other card uses the vertical poster. */
    val artUrl = if (isContinue) content.backdropUrl
        else if (wide) content.backdropUrl ?: content.posterUrl
        else content.posterUrl

    /* Small cards step the caption text down one tier. */
    val captionStyle = if (s < 0.85f) MaterialTheme.typography.labelMedium else MaterialTheme.typography.titleMedium

    val menu = LocalCardActionsMenu.current
    Column(
        modifier = modifier.width(cardWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
    TvFocusSurface(
        onClick,
        Modifier
            .width(cardWidth)
            .height(cardHeight)
            .drawWithContent {
                // The lift is skipped on Continue Watching cards.
                val dy = if (isContinue) 0f else -4.dp.toPx() * lift
                // The shift applies only while drawing, so layout and focus bounds never move. dy
                // is negative, so a full lift draws the art 4dp higher.
                drawContext.transform.translate(0f, dy)
                // Undoing the translate in finally restores the canvas even if drawing throws, so
                // nothing drawn afterwards inherits the offset.
                try { drawContent() } finally {
                    drawContext.transform.translate(0f, -dy)
                }
            },
        { menu.open(content) },
        { menu.armFocus(it) },
        shape = RoundedCornerShape(radius),
        containerColor = MangoSurface,
        focusRequester = requester,
        // The poster is the face; focus is signaled only by the lift above.
        focusedScale = 1f,
        focusedBorderWidth = 0.dp,
        glow = false,
        onFocusChanged = {
            focused = it
            onFocusChanged(it)
        },
    ) {
        // Poster art.
        AsyncImage(
            model = rememberOpaqueImageRequest(artUrl),
            contentDescription = content.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Hairline card edge, skipped while focused and on the continue-watching variant.
        if (!isContinue && !focused) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .border(
                        width = 1.dp,
                        brush = Brush.verticalGradient(
                            listOf(Color.White.copy(alpha = 0.18f), Color.White.copy(alpha = 0.08f)),
                        ),
                        shape = RoundedCornerShape(radius),
                    ),
            )
        }

        // Watched badge
        if (content.watched) {
            Box(
                modifier = Modifier
                    .align(if (chrome != null) Alignment.TopEnd else Alignment.TopStart)
                    .padding(6.dp)
                    .size(22.dp)
                    .background(WatchedGreen, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Check, contentDescription = "Watched", modifier = Modifier.size(14.dp), tint = Color.White)
            }
        }

        // Caller-supplied corner badge (e.g. a streaming-service logo).
        chrome?.badge?.let { badge ->
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 6.dp, top = 5.dp),
                contentAlignment = Alignment.TopStart,
            ) { badge() }
        }

        // Wide (16:9) cards overlay a bottom logo on the full-bleed backdrop: the
        // Metahub logo for IMDb ids without their own logo, otherwise the probed
        // title logo, which is also used once the Metahub image fails to load.
        if (wide) {
            // The fixed logo URL is used only for a matching id whose content has no logoUrl of
            // its own. Every other case falls back to the probed logo.
            val imdbLogo = when {
                !IMDB_TITLE.matches(content.id) -> null
                content.logoUrl != null -> null
                else -> "https://images.metahub.space/logo/medium/${content.id}/img"
            }
            // Keyed on content.id so a failure for one title doesn't carry over when this card
            // shows another.
            var imdbMissing by remember(content.id) { mutableStateOf(false) }
            // Probing runs only when there is no fixed URL or after that URL has failed, so the
            // two lookups never run at the same time.
            val probedLogo = rememberTitleLogo(content, enabled = imdbLogo == null || imdbMissing)
            // Once imdbMissing flips, the probed value is used. It may still be null, in which
            // case neither the logo nor its scrim is drawn.
            val overlayLogo = imdbLogo?.takeIf { !imdbMissing } ?: probedLogo.value
            if (overlayLogo != null) {
                // Bottom scrim behind the logo, which is capped to a fixed fraction of the card.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(cardHeight * 0.5f)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))),
                )
                // onError changes state only for the fixed URL and only once. A failing probed
                // logo leaves imdbMissing alone, so errors can't trigger repeated recomposition.
                AsyncImage(
                    model = overlayLogo,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 8.dp, bottom = 6.dp)
                        .widthIn(max = cardWidth * 0.52f)
                        .heightIn(max = cardHeight * 0.34f),
                    alignment = Alignment.BottomStart,
                    contentScale = ContentScale.Fit,
                    onError = { if (imdbLogo != null && !imdbMissing) imdbMissing = true },
                )
            }
        }

        // Bottom scrim carries the rating on focused poster cards.
        val ratingAlpha by animateFloatAsState(
            targetValue = if (focused && !isContinue && !wide) 1f else 0f,
            label = "ratingOverlayAlpha",
        )
        // Built once per card because the colors never change.
        val scrim = remember {
            Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)))
        }
        // This box is always composed. ratingAlpha is read inside the graphicsLayer block, so each
        // animation frame updates only the layer instead of recomposing the box.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .graphicsLayer { alpha = ratingAlpha }
                .background(scrim)
                .padding(10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            content.rating?.let { r ->
                Text("★ ${"%.1f".format(r)}", color = TextPrimary, style = MaterialTheme.typography.labelSmall)
            }
        }

        // Continue Watching: the title logo top-left when available, plus a bottom
        // scrim and the progress track at the bottom edge.
        if (isContinue) {
            // Always enabled here, because Continue Watching has no fixed-URL path.
            val logo = rememberTitleLogo(content, enabled = true).value
            if (logo != null) {
                // Top scrim so a bright backdrop can't wash out the logo.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .height(cardHeight * 0.36f)
                        .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent))),
                )
                AsyncImage(
                    model = logo,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 8.dp * s.coerceAtLeast(0.7f), top = 6.dp * s.coerceAtLeast(0.7f))
                        .widthIn(max = cardWidth * 0.34f)
                        .heightIn(max = cardHeight * 0.18f),
                    alignment = Alignment.TopStart,
                    contentScale = ContentScale.Fit,
                )
            }
            // Built once per card because the colors never change.
            val bottomScrim = remember {
                Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.75f)))
            }
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(bottomScrim),
            )
            // Without watchProgress, no track is drawn at all, but the 56dp bottom scrim still is.
            content.watchProgress?.let { p ->
                /* Progress track pinned to the bottom edge. */
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(bottom = 0.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .background(ProgressTrack),
                    ) {
                        // The fill is drawn over the full-width track. A fraction of 0.25 covers a
                        // quarter of it.
                        Box(modifier = Modifier.fillMaxWidth(p.fraction).height(4.dp).background(ProgressFill))
                    }
                }
            }
        }
    }
        // Chrome cards show no text beneath them. The Column is fixed to cardWidth, so the caption
        // marquee scrolls within the card's width.
        if (chrome == null) CardCaptions(content, focused, isContinue, s, captionStyle)
    }
}

/* Title + secondary line under a card. The secondary line is the season/episode
   for Continue Watching, otherwise the recommendation reason, otherwise the year.
   The title scrolls its full text as a marquee whenever the tile is focused; when
   idle it shows a clean ellipsized line. The secondary line truncates. */
@Composable
private fun CardCaptions(
    content: Content,
    focused: Boolean,
    isContinue: Boolean,
    s: Float,
    captionStyle: TextStyle,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
    ) {
        // Uses the same 0.85 threshold as captionStyle, so the gap shrinks together with the text.
        Spacer(Modifier.height(if (s < 0.85f) 6.dp else 8.dp))
        // While focused, the text is clipped rather than ellipsized, so the marquee scrolls the
        // real title instead of one ending in "…".
        Text(
            text = content.title,
            color = if (focused) TextPrimary else TextSecondary,
            maxLines = 1,
            overflow = if (focused) TextOverflow.Clip else TextOverflow.Ellipsis,
            style = captionStyle,
            modifier = if (focused) Modifier.basicMarquee() else Modifier,
        )
        if (isContinue) {
            // Both numbers are needed. Season 2 episode 5 reads "S2 E5", and if either number is
            // missing the line is omitted.
            val episode = content.watchProgress?.let { p ->
                if (p.seasonNumber != null && p.episodeNumber != null) "S${p.seasonNumber} E${p.episodeNumber}" else null
            }
            if (episode != null) {
                Text(
                    episode, color = TextTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        } else if (content.recommendReason != null) {
            // Unlike the other secondary lines, the reason may wrap to a second line before it is
            // ellipsized.
            Text(
                content.recommendReason, color = TextTertiary, maxLines = 2,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall,
            )
        } else {
            content.year?.let { year ->
                Text(
                    year.toString(), color = TextTertiary, style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
