/*
 * Renders one row across the top of the player, with a back button on the left, a centred title
 * block and the logo on the right. The title block stacks the content title, a bullet-joined
 * metadata line and, when an episode is given, that episode's season, number and title. The focus
 * requesters and the focus callback go only to the back button, so its focus changes are what
 * `onControlsVisibilityChanged` reports to the caller.
 */
package com.dallevan.app.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.Episode
import com.dallevan.app.ui.components.ArcLogo
import com.dallevan.app.ui.components.ClickSound
import com.dallevan.app.ui.components.HeroIconButton
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/**
 * Top bar shown over the player: back button, title, meta line and logo.
 */
@Composable
fun PlayerTopBar(
    content: Content,
    episode: Episode?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backFocusRequester: FocusRequester? = null,
    controlsFocusRequester: FocusRequester? = null,
    onControlsVisibilityChanged: (Boolean) -> Unit = {},
) {
    // The fixed 40dp horizontal inset keeps the button and logo off the screen edges, and vertical
    // centring lines them up with the title block.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeroIconButton(
            icon = Icons.Filled.ArrowBack,
            contentDescription = "Back",
            onClick = onBack,
            focusRequester = backFocusRequester,
            downFocusRequester = controlsFocusRequester,
            showGlow = false,
            tint = Color.White,
            onFocusChanged = onControlsVisibilityChanged,
            clickSound = ClickSound.BACK,
        )
        // Weight 1f gives this column all the width left between the button and the logo, so a
        // long title ellipsizes instead of pushing the logo out of the row.
        Column(
            modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = content.title,
                style = MaterialTheme.typography.titleLarge,
                color = textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Parts are added only when present, so for example year 2020, rating "TV-14", no
            // episode and runtime 135 give "2020  •  TV-14  •  2h 15m".
            val metaParts = buildList {
                content.year?.let { add(it.toString()) }
                content.ageRating?.let { add(it) }
                // The season summary needs both a current episode and a non-empty season list, so
                // two seasons of 8 and 10 episodes add "2 Seasons" and "18 Episodes"; otherwise
                // the runtime is used.
                if (episode != null && content.seasons.isNotEmpty()) {
                    val seasonCount = content.seasons.size
                    add("$seasonCount Season${if (seasonCount == 1) "" else "s"}")
                    val total = content.seasons.sumOf { it.episodes.size }
                    add("$total Episodes")
                } else {
                    // Integer division splits minutes into hours and remainder, so 45 becomes "0h
                    // 45m".
                    content.runtimeMinutes?.let { mins ->
                        add("${mins / 60}h ${mins % 60}m")
                    }
                }
            }.joinToString("  •  ")
            // An empty list joins to an empty string, and this check then drops the whole line.
            if (metaParts.isNotEmpty()) {
                Text(
                    text = metaParts,
                    style = MaterialTheme.typography.labelMedium,
                    color = textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Second line — current episode info, e.g. "S1 E1 • Pilot".
            episode?.let {
                Text(
                    text = "S${it.seasonNumber} E${it.episodeNumber} • ${it.title}",
                    style = MaterialTheme.typography.labelMedium,
                    color = textSecondary,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        ArcLogo(size = 16.sp)
    }
}
