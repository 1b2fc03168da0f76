/*
 * Draws Home's hero banner and rotates through heroItems on a timer. The shown index survives
 * recreation and is wrapped with modulo, so a list that shrinks still yields a valid item. Each
 * index or size change restarts the wait before the next advance. For each shown item, the
 * backdrop's wash colour is computed and passed up and the trailer is looked up afresh. Key
 * handling on the button row only observes Up and Down to notify the caller. The actual focus move
 * is left to focus search and to each button's up requester.
 */
package com.dallevan.app.ui.home

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.Crossfade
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Theaters
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dallevan.app.data.model.Content
import com.dallevan.app.ui.components.HeroIconButton
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.components.rememberOpaqueImageRequest
import com.dallevan.app.ui.components.rememberTitleLogo
import com.dallevan.app.ui.theme.MangoBackground
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary
import kotlinx.coroutines.delay

/** How long each hero title stays before the carousel moves on. */
private const val HERO_ADVANCE_MS = 8_000L

/**
 * The hero banner at the top of Home: one of [heroItems] at a time over its backdrop, moving on
 * by itself, with Play ([onContentClick]), More Info ([onOpenContent]), My List and, when
 * [findTrailer] finds one, Trailer. Up from the buttons goes to [homeNavFocusRequester] (the top
 * nav) and calls [onScrollToHero]; Down leaves the hero region ([onHeroRegionLost]). The
 * backdrop's wash colour goes to [onWashTargetChange], null once the hero leaves composition.
 */
@Composable
internal fun HeroSection(
    heroItems: List<Content>,
    playFocusRequester: FocusRequester,
    onContentClick: (Content) -> Unit,
    onToggleMyList: (Content) -> Unit,
    onOpenContent: (Content) -> Unit,
    findTrailer: suspend (Content) -> String?,
    homeNavFocusRequester: FocusRequester,
    onScrollToHero: () -> Unit,
    onHeroRegionLost: () -> Unit,
    savedIds: Set<String>,
    onWashTargetChange: (Color?) -> Unit,
) {
    if (heroItems.isEmpty()) {
        // Nothing to feature: the space under the top nav is kept so the first row clears it.
        Spacer(Modifier.fillMaxWidth().height(MangoDimens.navBarHeight + MangoDimens.contentTopPadding))
        return
    }
    val context = LocalContext.current
    // rememberSaveable keeps the position across configuration changes and process recreation, so
    // it can exceed a shorter list.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // For example, index 7 with 5 items shows item 2.
    val content = heroItems[index % heroItems.size]

    // Keyed on index and size: every advance or size change restarts the full wait, so with 3
    // items the index runs 0, 1, 2, 0 at that interval.
    LaunchedEffect(index, heroItems.size) {
        delay(HERO_ADVANCE_MS)
        index = (index + 1) % heroItems.size
    }
    // Keyed on the backdrop URL, so moving to a title with the same backdrop doesn't recompute the
    // colour; a title without a backdrop sends null.
    LaunchedEffect(content.backdropUrl) {
        onWashTargetChange(content.backdropUrl?.let { backdropWashColor(context, it) })
    }
    // Keyed on Unit, so it fires only when the whole hero leaves composition, telling the caller
    // to drop the wash.
    DisposableEffect(Unit) { onDispose { onWashTargetChange(null) } }
    // Resets to null for each new content id, so the Trailer button is hidden while the lookup
    // runs and stays hidden if it returns null.
    val trailerId by produceState<String?>(null, content.id) { value = findTrailer(content) }

    // Short enough that the first row fits fully below it while it has focus.
    Box(Modifier.fillMaxWidth().height(LocalConfiguration.current.screenHeightDp.dp * 0.55f)) {
        // Fades from the old backdrop to the new one whenever content changes.
        Crossfade(targetState = content, label = "heroBackdrop") { shown ->
            AsyncImage(
                model = rememberOpaqueImageRequest(shown.backdropUrl),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The left side and the bottom fade into the background so the text stays readable.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(0f to MangoBackground.copy(alpha = 0.85f), 0.6f to Color.Transparent)))
        // The lower half fades into the background colour so the banner runs into the rows beneath
        // it.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.5f to Color.Transparent, 1f to MangoBackground)))
        // Anchored bottom-left and capped at 720dp wide, so the text stays over the darkened left
        // side.
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .padding(start = MangoDimens.screenPaddingHorizontal, end = MangoDimens.screenPaddingHorizontal, bottom = 16.dp)
                .widthIn(max = 720.dp),
        ) {
            // The logo replaces the text title once one is available; until then the title shows
            // as text.
            val logo by rememberTitleLogo(content, enabled = true)
            if (logo != null) {
                AsyncImage(
                    model = logo,
                    contentDescription = content.title,
                    alignment = Alignment.CenterStart,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(320.dp, 80.dp),
                )
            } else {
                Text(
                    content.title,
                    color = TextPrimary,
                    style = MaterialTheme.typography.displaySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Null parts are dropped. For example, year 2019, rating 7.84 and genres Drama and
            // Crime give the year, the rating to one decimal in the default locale, and the two
            // genres joined by bullets. No genres gives no genre part rather than an empty one.
            val meta = listOfNotNull(
                content.year?.toString(),
                content.rating?.let { String.format("%.1f", it) },
                content.genres.take(3).joinToString("  •  ") { it.name }.takeIf { it.isNotEmpty() },
            )
            // The line and its spacer appear only when at least one part exists.
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(meta.joinToString("   "), color = TextSecondary, style = MaterialTheme.typography.titleMedium)
            }
            // A blank description leaves no gap above the buttons.
            if (content.description.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    content.description,
                    color = TextPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                modifier = Modifier.onPreviewKeyEvent { event ->
                    when (event.key) {
                        // The list scrolls back to the top as focus moves up to the top nav.
                        Key.DirectionUp -> {
                            // Acts on KeyDown only, so one press scrolls once; returning false
                            // passes the key on to normal focus handling.
                            if (event.type == KeyEventType.KeyDown) onScrollToHero()
                            false
                        }
                        // Down is left to focus search, which moves into the first row.
                        Key.DirectionDown -> {
                            // Also KeyDown only, and it also returns false, so the caller learns
                            // the hero region is left while the focus move still happens.
                            if (event.type == KeyEventType.KeyDown) onHeroRegionLost()
                            false
                        }
                        else -> false
                    }
                },
            ) {
                // playFocusRequester lets the caller put focus here; every button in the row sends
                // Up to the top nav.
                MangoButton(
                    text = "Play",
                    icon = Icons.Filled.PlayArrow,
                    onClick = { onContentClick(content) },
                    style = MangoButtonStyle.LIGHT,
                    focusRequester = playFocusRequester,
                    upFocusRequester = homeNavFocusRequester,
                )
                // Opens the title's details instead of playing it.
                MangoButton(
                    text = "More Info",
                    icon = Icons.Outlined.Info,
                    onClick = { onOpenContent(content) },
                    upFocusRequester = homeNavFocusRequester,
                )
                // Membership is checked by storageId against the caller's savedIds, so the icon
                // follows the caller's list.
                val inMyList = content.storageId in savedIds
                HeroIconButton(
                    icon = if (inMyList) Icons.Filled.Check else Icons.Filled.Add,
                    contentDescription = if (inMyList) "Remove from My List" else "Add to My List",
                    onClick = { onToggleMyList(content) },
                    upFocusRequester = homeNavFocusRequester,
                )
                // Shown only after findTrailer has returned an id for the current title.
                trailerId?.let { id ->
                    MangoButton(
                        text = "Trailer",
                        icon = Icons.Filled.Theaters,
                        upFocusRequester = homeNavFocusRequester,
                        onClick = {
                            // No app to open it leaves the hero as it was.
                            runCatching {
                                // The trailer id is placed in a YouTube watch address and opened
                                // with ACTION_VIEW; startActivity throws if nothing can handle the
                                // intent.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$id")))
                            }
                        },
                    )
                }
            }
        }
    }
}
