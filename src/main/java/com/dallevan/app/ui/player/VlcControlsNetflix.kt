/*
 * Draws the on-screen control overlay for video playback on a remote-driven TV screen, reading
 * playback state from model and sending every user action back through model's callbacks. Gradient
 * scrims darken the top and bottom edges, and the buttons, title, time row and action pills are
 * stacked over them. Each focusable control takes its FocusRequester from focus and reports to
 * model.onFocused when it gains focus. Up and Right links between controls are wired explicitly so
 * that the remote's arrow keys move between the top buttons, the play button and the pill row.
 * VlcPill and VlcTitleEnd are private helpers used only by VlcControlsNetflix.
 */
package com.dallevan.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.VolumeUp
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.ui.components.ClickSound
import com.dallevan.app.ui.components.HeroIconButton
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.ArcAccent
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary

/**
 * Netflix-style overlay: the back and seek buttons sit top left, the title top right, and the time
 * row and action pills at the bottom. State and callbacks come from model and focus targets come
 * from focus.
 */
@Composable
fun VlcControlsNetflix(
    model: VlcControlsModel,
    focus: VlcControlFocus,
) {
    // Box children are drawn in declaration order, so the two scrims must stay first to sit
    // underneath the buttons and text placed after them.
    Box(Modifier.fillMaxSize()) {
        // ── Top scrim (for top buttons + title) ────────────────────────────────
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(170.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.80f), Color.Transparent),
                    ),
                ),
        )

        // ── Bottom scrim (for seek + controls) ─────────────────────────────────
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(250.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.90f)),
                    ),
                ),
        )

        // ── Top-left: back + seek buttons ──────────────────────────────────────
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 40.dp, top = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Right from any of the three top buttons goes to the play button, and the play
            // button's Up leads back here. Only this button sets a click sound (ClickSound.BACK);
            // the two seek buttons leave it unset.
            HeroIconButton(
                icon = Icons.Filled.ArrowBack,
                contentDescription = "Back",
                onClick = model.onBack,
                focusRequester = focus.back,
                rightFocusRequester = focus.play,
                onFocusChanged = { hasFocus -> if (hasFocus) model.onFocused(focus.back) },
                compact = true,
                selected = false,
                tint = Color.White,
                clickSound = ClickSound.BACK,
            )
            // Seek buttons call the same model.onSeek that the timeline receives, passing a fixed
            // -10_000 or 10_000 millisecond amount.
            HeroIconButton(
                icon = Icons.Filled.Replay10,
                contentDescription = "Rewind 10 seconds",
                onClick = { model.onSeek(-10_000L) },
                focusRequester = focus.rewind,
                rightFocusRequester = focus.play,
                onFocusChanged = { hasFocus -> if (hasFocus) model.onFocused(focus.rewind) },
                compact = true,
                selected = false,
                tint = Color.White,
            )
            // Mirrors the rewind button with a positive 10_000 ms amount and the same Right link
            // to play.
            HeroIconButton(
                icon = Icons.Filled.Forward10,
                contentDescription = "Forward 10 seconds",
                onClick = { model.onSeek(10_000L) },
                focusRequester = focus.forward,
                rightFocusRequester = focus.play,
                onFocusChanged = { hasFocus -> if (hasFocus) model.onFocused(focus.forward) },
                compact = true,
                selected = false,
                tint = Color.White,
            )
        }

        // ── Top-right: title chunk ─────────────────────────────────────────────
        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 28.dp, end = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // The parent Column aligns children to End, so both the logo or title and the episode
            // line sit flush against the right padding.
            VlcTitleEnd(content = model.content, episode = model.episode)
        }

        // ── Bottom row: time chunk + action pills ──────────────────────────────
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 40.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Time chunk: play/pause | 00:00 | seek-bar | 00:00
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The play button is the hub of the focus graph: the top buttons' Right and every
                // pill's Up point to it. Its own Up goes to the back button. It is a 48 dp white
                // circle that turns ArcAccent when focused, with no border and no glow.
                TvFocusSurface(
                    onClick = model.onPlayPause,
                    modifier = Modifier.size(48.dp),
                    shape = CircleShape,
                    focusedBorderWidth = 0.dp,
                    containerColor = Color.White,
                    focusRequester = focus.play,
                    upFocusRequester = focus.back,
                    glow = false,
                    onFocusChanged = { hasFocus ->
                        if (hasFocus) model.onFocused(focus.play)
                    },
                    focusedContainerColor = ArcAccent,
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // Icon and spoken description both switch on model.playing, so a playing
                        // video shows Pause and a paused one shows Play. The tint stays black on
                        // both container colors.
                        Icon(
                            if (model.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (model.playing) "Pause" else "Play",
                            tint = Color.Black,
                            modifier = Modifier.size(26.dp),
                        )
                    }
                }

                Spacer(Modifier.width(18.dp))
                // Left-hand time shows the current position; the right-hand text after the
                // timeline is built from position and length together.
                Text(
                    text = formatTimestamp(model.positionMs),
                    color = TextPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )

                Spacer(Modifier.width(14.dp))

                // The length guard keeps the division from yielding NaN or Infinity when the
                // length is unknown or zero, and coerceIn clamps overshoot. Example: 30_000 of
                // 120_000 ms gives 0.25, 130_000 of 120_000 gives 1.0, and a zero length gives 0f.
                val progress = if (model.lengthMs > 0L) {
                    (model.positionMs.toFloat() / model.lengthMs.toFloat()).coerceIn(0f, 1f)
                } else 0f

                // weight(1f) hands the timeline all the row width left over after the play button,
                // both time texts and the spacers. Seeking from the timeline goes straight to
                // model.onSeek.
                VlcTimeline(
                    progress = progress,
                    requester = focus.timeline,
                    onSeek = model.onSeek,
                    onFocused = { model.onFocused(focus.timeline) },
                    modifier = Modifier.weight(1f),
                )

                Spacer(Modifier.width(14.dp))
                // The third argument is passed as true here; how it shapes the text is decided
                // inside formatRightTime.
                Text(
                    text = formatRightTime(model.positionMs, model.lengthMs, true),
                    color = TextPrimary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            // Small gap separating the time row from the pill row below it.
            Spacer(Modifier.height(4.dp))

            // Action pills
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Audio, Subtitles and Episodes appear only when their model flag is set, while
                // Player and Sources are always present, so the centered row holds between two and
                // five pills. Each pill registers its own requester from focus, so a hidden pill's
                // requester is never attached.
                if (model.showAudio) {
                    VlcPill(
                        label = "Audio",
                        icon = Icons.Filled.VolumeUp,
                        onClick = model.onAudio,
                        requester = focus.audio,
                        playRequester = focus.play,
                        onFocused = model.onFocused,
                    )
                }
                if (model.showSubtitles) {
                    // Every pill passes focus.play as its up target, so Up from any pill returns to
                    // the play button.
                    VlcPill(
                        label = "Subtitles",
                        icon = Icons.Filled.Subtitles,
                        onClick = model.onSubtitles,
                        requester = focus.subtitles,
                        playRequester = focus.play,
                        onFocused = model.onFocused,
                    )
                }
                if (model.hasEpisodes) {
                    VlcPill(
                        label = "Episodes",
                        icon = Icons.Filled.VideoLibrary,
                        onClick = model.onEpisodes,
                        requester = focus.episodes,
                        playRequester = focus.play,
                        onFocused = model.onFocused,
                    )
                }
                // Unconditional pill: with all three flags false, this and Sources are the only
                // pills left.
                VlcPill(
                    label = "Player",
                    icon = Icons.Filled.OpenInNew,
                    onClick = model.onChoosePlayer,
                    requester = focus.choosePlayer,
                    playRequester = focus.play,
                    onFocused = model.onFocused,
                )
                VlcPill(
                    label = "Sources",
                    icon = Icons.Filled.SwapHoriz,
                    onClick = model.onChangeSource,
                    requester = focus.changeSource,
                    playRequester = focus.play,
                    onFocused = model.onFocused,
                )
            }
        }
    }
}

/**
 * Pill-shaped action button for the bottom row. It keeps its own focused flag so the icon and
 * label can flip to black on the white focused background. It forwards its requester to onFocused
 * when it gains focus, and its Up always leads to playRequester.
 */
@Composable
private fun VlcPill(
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    onClick: () -> Unit,
    requester: FocusRequester,
    playRequester: FocusRequester,
    onFocused: (FocusRequester) -> Unit,
) {
    // Starts false and is remembered across recompositions. It is updated only from onFocusChanged
    // below, which also drives the container color and content tint.
    var focused by remember { mutableStateOf(false) }
    // RoundedCornerShape(50) rounds each corner by 50 percent, giving fully round ends. The pill
    // scales up by 1.06 when focused instead of drawing a border. Unfocused, it uses a fixed dark
    // container at 0.85 alpha.
    TvFocusSurface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        focusedScale = 1.06f,
        focusedBorderWidth = 0.dp,
        containerColor = if (focused) Color.White else Color(0xFF5A5A5A).copy(alpha = 0.85f),
        focusRequester = requester,
        upFocusRequester = playRequester,
        glow = false,
        onFocusChanged = { hasFocus ->
            focused = hasFocus
            if (hasFocus) onFocused(requester)
        },
        focusedContainerColor = Color.White,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label text beside the icon already names the action, so the icon has no content
            // description.
            Icon(
                icon,
                contentDescription = null,
                tint = if (focused) Color.Black else Color.White,
                modifier = Modifier.size(16.dp),
            )
            Spacer(Modifier.width(8.dp))
            // maxLines = 1 keeps each pill one line high so the row's vertical centering stays
            // even.
            Text(
                label,
                color = if (focused) Color.Black else Color.White,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Title block for the top-right corner, shown as a logo image when one exists, otherwise as text,
 * plus an optional episode line beneath it.
 */
@Composable
private fun VlcTitleEnd(
    content: Content,
    episode: Episode?,
) {
    if (content.logoUrl != null) {
        // The image is bounded to 56 dp high and at most 280 dp wide. ContentScale.Fit keeps the
        // logo's aspect ratio within that box, and CenterEnd pins it to the right edge. The title
        // doubles as its accessibility description.
        AsyncImage(
            model = content.logoUrl,
            contentDescription = content.title,
            modifier = Modifier
                .height(56.dp)
                .widthIn(max = 280.dp),
            alignment = Alignment.CenterEnd,
            contentScale = ContentScale.Fit,
        )
    } else {
        // Text fallback used when content.logoUrl is null.
        Text(
            text = content.title,
            color = TextPrimary,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.End,
        )
    }
    // Series episodes add a second line. Example: season 2, episode 5 titled "Pilot" renders as
    // "S2 E5 • Pilot". A null episode shows only the logo or title.
    if (episode != null) {
        Text(
            text = "S${episode.seasonNumber} E${episode.episodeNumber} • ${episode.title}",
            color = TextSecondary,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.End,
        )
    }
}
