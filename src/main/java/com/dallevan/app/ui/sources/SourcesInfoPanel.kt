/*
 * Renders a read-only column describing one Content item, built entirely from its fields, with no
 * state of its own. The only callback, onBack, fires from the back button. Optional fields such as
 * year, age rating, logo, genres, runtime and description each decide whether their composable is
 * emitted, so missing data shrinks the layout instead of leaving blank gaps. A weighted spacer
 * takes the leftover height, which pins the fixed explanatory card to the bottom of the column
 * whatever the metadata above it contains.
 */
package com.dallevan.app.ui.sources

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dallevan.app.data.model.Content
import com.dallevan.app.ui.components.ClickSound
import com.dallevan.app.ui.components.GlowPlayBadge
import com.dallevan.app.ui.components.HeroIconButton
import com.dallevan.app.ui.components.rememberOpaqueImageRequest
import com.dallevan.app.ui.theme.DividerSubtle
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoSurfaceHigh
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary
import com.dallevan.app.ui.theme.TextTertiary

/**
 * Together with POSTER_HEIGHT this gives a 2:3 portrait box, and the poster image is cropped to
 * fill it.
 */
private val POSTER_WIDTH = 120.dp

private val POSTER_HEIGHT = 180.dp

/**
 * Information panel. Back button at top, then a portrait poster,
 * year + age-rating row, logo/title, genre/runtime, description,
 * and also "What are sources?"
 */
@Composable
fun SourcesInfoPanel(
    content: Content,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so fillMaxHeight and the 22dp inset add to its
    // constraints; filling the height is what leaves the weighted spacer below with room to
    // absorb.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .padding(start = 22.dp, end = 22.dp, top = 22.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Pressing this plays ClickSound.BACK and then delegates to onBack; the panel does no
        // navigation itself.
        HeroIconButton(
            icon = Icons.Filled.ArrowBack,
            contentDescription = "Back",
            onClick = onBack,
            clickSound = ClickSound.BACK,
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The shadow is drawn with the rounded shape before clipping so it stays visible; the
        // clipped background shows behind the image while it loads or where it has transparent
        // pixels, and the border goes on last so it sits on top.
        AsyncImage(
            model = rememberOpaqueImageRequest(content.posterUrl),
            contentDescription = content.title,
            modifier = Modifier
                .size(POSTER_WIDTH, POSTER_HEIGHT)
                .shadow(10.dp, RoundedCornerShape(MangoDimens.cardCornerRadius))
                .clip(RoundedCornerShape(MangoDimens.cardCornerRadius))
                .background(
                    MangoSurfaceHigh,
                    RoundedCornerShape(MangoDimens.cardCornerRadius),
                )
                .border(
                    width = 1.dp,
                    color = DividerSubtle,
                    shape = RoundedCornerShape(MangoDimens.cardCornerRadius),
                ),
            contentScale = ContentScale.Crop,
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Year + age rating row. Both nullable on Content, so each cell is
        // hidden independently when absent; the whole row collapses if both
        // are missing.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            content.year?.let { year ->
                Text(
                    text = year.toString(),
                    style = MaterialTheme.typography.labelLarge,
                    color = TextSecondary,
                )
            }
            // The 8dp gap is emitted inside this block, so it appears only together with the
            // rating badge.
            content.ageRating?.let { rating ->
                Spacer(modifier = Modifier.width(8.dp))
                Box(
                    modifier = Modifier
                        .border(
                            width = 1.dp,
                            color = TextTertiary,
                            shape = RoundedCornerShape(4.dp),
                        )
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                ) {
                    Text(
                        text = rating,
                        style = MaterialTheme.typography.labelSmall,
                        color = TextSecondary,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Logo (if available) or plain title.
        if (content.logoUrl != null) {
            // The logo goes to Coil as a plain URL rather than through rememberOpaqueImageRequest,
            // and Fit keeps its aspect ratio inside the 200x54dp box.
            AsyncImage(
                model = content.logoUrl,
                contentDescription = content.title,
                modifier = Modifier.size(200.dp, 54.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // This fallback title is capped at two lines so a long title cannot push the metadata
            // down.
            Text(
                text = content.title,
                style = MaterialTheme.typography.headlineSmall,
                color = TextPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Genre • runtime combined row — each part is optional; the whole
        // row is skipped if nothing is available.
        val metaParts = buildList {
            if (content.genres.isNotEmpty()) {
                // Genre names are joined with a spaced bullet, so Drama and Crime become "Drama  •
                // Crime".
                add(content.genres.joinToString("  •  ") { it.name })
            }
            // Integer division and remainder split the minutes, so 135 gives "2h 15m" and 45 gives
            // "0h 45m".
            content.runtimeMinutes?.let { mins ->
                add("${mins / 60}h ${mins % 60}m")
            }
        }
        if (metaParts.isNotEmpty()) {
            // The parts are separated by three spaces, as in "Drama  •  Crime   2h 15m"; the 10dp
            // spacer below lives inside this if, so no gap is left when both parts are absent.
            Text(
                text = metaParts.joinToString("   "),
                style = MaterialTheme.typography.labelLarge,
                color = TextSecondary,
            )
            Spacer(modifier = Modifier.height(10.dp))
        }

        // Description — only shown if present.
        if (content.description.isNotBlank()) {
            // isNotBlank also drops whitespace-only descriptions, and the text is cut to four
            // lines with an ellipsis.
            Text(
                text = content.description,
                style = MaterialTheme.typography.labelLarge,
                color = TextSecondary,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // A weight of 1f takes whatever height the items above leave unused, pushing the card
        // below to the bottom edge.
        Spacer(modifier = Modifier.weight(1f))

        // The background comes before the padding, so the 12dp inset sits inside the tinted
        // rounded area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MangoSurfaceHigh,
                    RoundedCornerShape(MangoDimens.cardCornerRadius),
                )
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A weight of 1f gives this text column the width left after the badge and its spacer,
            // so the explanation wraps instead of pushing the badge out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // contentDescription is null because the label beside the icon already says
                    // what it means.
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = null,
                        tint = TextSecondary,
                        modifier = Modifier.width(14.dp),
                    )
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        text = "What are sources?",
                        style = MaterialTheme.typography.labelMedium,
                        color = TextPrimary,
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Sources are different streams or files available online. Choose the one that works best for you.",
                    style = MaterialTheme.typography.labelSmall,
                    color = TextSecondary,
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // This call passes only fixed sizes and no click handler, so the badge looks the same
            // for every Content.
            GlowPlayBadge(
                size = 30.dp,
                badgeSize = 46.dp,
                iconSize = 15.dp,
            )
        }
    }
}
