/*
 * Draws a TV top navigation bar and decides which tabs it shows. TopNavBar collects guest state,
 * the profile list, Plus status and the loaded providers. From these it builds the tab labels,
 * either through navItemsForGuest or a Kids filter, and then through navItemsWithAnime. It lays
 * out the logo, a pill of NavItem tabs and, when a profile applies, a ProfileNavButton. Every
 * click reports a label string through onItemClick, including "Profiles" from the profile button.
 * rememberNavBarVisible turns a list's scroll position into the navBarShown flag, and the bar
 * stays shown anyway while any of its items holds focus.
 */
package com.dallevan.app.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.ui.components.ArcLogo
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.profiles.ProfileAvatarTile
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.arcBlue
import com.dallevan.app.ui.theme.arcCyan
import com.dallevan.app.ui.theme.arcViolet
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/**
 * Both helpers below look up "TV Shows" and "Settings" by exact text, so renaming these breaks the
 * Anime insert and the guest swap.
 */
val MangoNavItems = listOf("Home", "Movies", "TV Shows", "Search", "My List", "Settings")
// Inserted right after "TV Shows" only when a loaded provider catalogs anime.
const val ANIME_NAV_LABEL = "Anime"

/**
 * The pill fill is shared by the tab pill and the profile button; the wash colors separate
 * selected tabs from focused ones.
 */
private val NavPillColor = Color(0x94141417)
private val NavPillBorder = Color(0x17FFFFFF)
private val NavSelectedWash = Color(0x24FFFFFF)
private val NavFocusWash = Color(0x17FFFFFF)

/**
 * The list comes back unchanged when anime is off, when Anime is already present (so repeat calls
 * add no duplicate), or when there is no "TV Shows" entry. Example: with the six MangoNavItems,
 * tvIdx is 2, so take(3) + Anime + drop(3) gives Home, Movies, TV Shows, Anime, Search, My List,
 * Settings.
 */
fun navItemsWithAnime(items: List<String>, hasAnime: Boolean): List<String> {
    if (!hasAnime || ANIME_NAV_LABEL in items) return items
    val tvIdx = items.indexOf("TV Shows")
    if (tvIdx < 0) return items
    return items.take(tvIdx + 1) + ANIME_NAV_LABEL + items.drop(tvIdx + 1)
}

// Guests see "Sign In" in place of the "Settings" tab.
fun navItemsForGuest(items: List<String>): List<String> =
    items.map { if (it == "Settings") "Sign In" else it }

/**
 * Recomposes whenever a collected flow changes, so the tab list is rebuilt from current guest,
 * profile and provider state on each pass. Selecting by label keeps the highlight right when the
 * Anime insert or a removed Settings tab shifts positions.
 */
@Composable
fun TopNavBar(
    hideScrim: Boolean,
    modifier: Modifier = Modifier,
    // Fallback for marking the current tab by position when no label is given.
    selectedIndex: Int = 0,
    // Marks the current tab by label; takes precedence over `selectedIndex`.
    selectedLabel: String? = null,
    // Attached to the selected item only.
    selectedItemFocusRequester: FocusRequester? = null,
    contentFocusRequester: FocusRequester? = null,
    onItemClick: (String) -> Unit = {},
    // When set, Down on the bar is consumed and handed to this callback.
    onNavigateDown: (() -> Unit)? = null,
    // When false the bar slides away unless something in it has focus.
    navBarShown: Boolean = true,
) {
    val context = LocalContext.current
    // Looked up once per composition; the cast requires the application to be a
    // `DalleVanApplication`.
    val guestGate = remember { (context.applicationContext as DalleVanApplication).container.guestGate }
    // Guest state picks the guest tab list below and also hides the profile button, since
    // activeProfile is then null.
    val isGuest by guestGate.isGuest.collectAsStateWithLifecycle()
    val plusContainer = remember { (context.applicationContext as DalleVanApplication).container }
    val profilesState by plusContainer.profileRepository.state.collectAsStateWithLifecycle()
    val plusStatus by plusContainer.plusRepository.status.collectAsStateWithLifecycle()
    // Without an active Plus status the default profile stands in for the active one.
    val activeProfile = if (!isGuest && profilesState.supported) {
        // If no profile is marked default, firstOrNull yields null and no profile button is shown;
        // unsupported profiles give the same result.
        if (!plusStatus.active) profilesState.profiles.firstOrNull { it.isDefault }
        else profilesState.active
    } else null
    // Feeds ProviderRegistry.hasAnime, so the Anime tab follows the provider list as it changes.
    val providers by ProviderRegistry.providers.collectAsStateWithLifecycle()
    // Kids profiles don't get the Settings tab.
    val baseNavItems = if (isGuest) navItemsForGuest(MangoNavItems)
        else MangoNavItems.filter { item -> activeProfile == null || !activeProfile.isKids || item != "Settings" }
    // Order matters: the guest swap or Kids filter runs first, then the Anime insert, which still
    // finds "TV Shows" because neither earlier step touches it. Example for a Kids profile with
    // anime: Home, Movies, TV Shows, Anime, Search, My List.
    val items = navItemsWithAnime(baseNavItems, ProviderRegistry.hasAnime(providers))
    // Fades over 300 ms between fully clear and 0.96 alpha, letting content behind the bar show
    // through when hideScrim is set.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (hideScrim) 0f else 0.96f,
        animationSpec = tween(300),
        label = "navBarScrimAlpha",
    )
    // Set from the row's hasFocus, so it is true while focus is on any descendant, tabs and
    // profile button alike.
    var anyItemFocused by remember { mutableStateOf(false) }
    // Goes to 1 when either flag is true, so a bar hidden by scrolling returns as soon as focus
    // moves into it, for example through the selected item's focus requester.
    val navBarShownProgress by animateFloatAsState(
        targetValue = if (navBarShown || anyItemFocused) 1f else 0f,
        animationSpec = tween(450, easing = androidx.compose.animation.core.FastOutSlowInEasing),
        label = "navBarShown",
    )
    var rowModifier = modifier
        .fillMaxWidth()
        .onFocusChanged { anyItemFocused = it.hasFocus }
        // Slides the row up by its own height and fades it while hidden.
        .graphicsLayer {
            // At progress 0 the row is shifted up by its full height and fully transparent; at 0.5
            // it sits half its height up at half alpha. A graphics layer does not change layout,
            // so content below keeps its place while the bar slides.
            translationY = -size.height * (1f - navBarShownProgress)
            alpha = navBarShownProgress
        }
    if (onNavigateDown != null) {
        rowModifier = rowModifier.onPreviewKeyEvent { event ->
            if (event.key == Key.DirectionDown) {
                // Both the press and release of Down return true, so neither reaches the children,
                // but the callback fires only on KeyDown events. As a preview handler on the row
                // it runs before the focused tab sees the key.
                if (event.type == KeyEventType.KeyDown) onNavigateDown()
                true
            } else false
        }
    }
    // Applied after graphicsLayer, so the scrim slides and fades with the bar. The gradient holds
    // full scrimAlpha over the top 70 percent and fades to transparent at the bottom edge.
    rowModifier = rowModifier
        .background(
            Brush.verticalGradient(
                0f to mangoBackground.copy(alpha = scrimAlpha),
                0.7f to mangoBackground.copy(alpha = scrimAlpha),
                1f to Color.Transparent,
            )
        )
        .padding(
            start = MangoDimens.screenPaddingHorizontal,
            top = 8.dp,
            end = MangoDimens.screenPaddingHorizontal,
            bottom = 20.dp,
        )
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Equal-weight side columns keep the nav pill centered.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            ArcLogo()
        }
        // Instant bring-into-view for this nav row only.
        CompositionLocalProvider(
            LocalBringIntoViewSpec provides MangoMotion.fastBringIntoViewSpec
        ) {
            // All nav items sit inside one rounded, bordered pill.
            LazyRow(
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .clip(RoundedCornerShape(50))
                    .background(NavPillColor)
                    .border(1.dp, NavPillBorder, RoundedCornerShape(50)),
                contentPadding = PaddingValues(horizontal = 3.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                items(items.size) { index ->
                    val label = items[index]
                    // Example: with selectedLabel "Movies" only that tab is selected whatever its
                    // index; with selectedLabel null and selectedIndex 0 the first tab, Home, is
                    // selected. A label not in the list selects nothing.
                    val isSelected = if (selectedLabel != null) label == selectedLabel else index == selectedIndex
                    // Only the selected tab gets selectedItemFocusRequester, so requesting it
                    // lands focus on the current tab. Every tab shares contentFocusRequester as
                    // its Down target, which only comes into play when onNavigateDown is null,
                    // because otherwise the row consumes Down first.
                    NavItem(
                        label = label,
                        selected = isSelected,
                        onClick = remember(onItemClick, label) { { onItemClick(label) } },
                        selectedFocusRequester = if (isSelected) selectedItemFocusRequester else null,
                        contentFocusRequester = contentFocusRequester,
                    )
                }
            }
        }
        // This column is laid out even without a profile, so both weighted columns stay equal and
        // the pill stays centered.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            if (activeProfile != null) {
                // Uses the same contentFocusRequester as the tabs for Down, so leaving the bar
                // goes to the same content from either place.
                ProfileNavButton(
                    avatar = activeProfile.avatar,
                    name = activeProfile.name,
                    onClick = remember(onItemClick) { { onItemClick("Profiles") } },
                    requester = contentFocusRequester,
                )
            }
        }
    }
}

// Pill with the active profile's avatar and name; opens the Profiles destination.
@Composable
private fun ProfileNavButton(
    avatar: String,
    name: String,
    onClick: () -> Unit,
    requester: FocusRequester?,
) {
    // Uses the same flat settings as NavItem (scale 1, no focused border, snap()), so the button
    // matches the tab pill.
    TvFocusSurface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        focusedScale = 1f,
        focusedBorderWidth = 0.dp,
        containerColor = NavPillColor,
        downFocusRequester = requester,
        contentColor = textPrimary,
        animationSpec = snap(),
    ) {
        Row(
            Modifier.padding(start = 3.dp, end = 14.dp, top = 3.dp, bottom = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProfileAvatarTile(avatarId = avatar, size = 28.dp, cornerRadius = 14.dp)
            Spacer(Modifier.width(8.dp))
            // Long names are capped at 120 dp and ellipsized on one line, which bounds the right
            // column's width.
            Text(
                name,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 120.dp),
            )
        }
    }
}

/**
 * Selected wins over focused for the fill, so a focused selected tab keeps the selected wash.
 * isFocused is local state updated through TvFocusSurface's onFocusChanged callback.
 */
@Composable
private fun NavItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    selectedFocusRequester: FocusRequester? = null,
    contentFocusRequester: FocusRequester? = null,
) {
    var isFocused by remember { mutableStateOf(false) }
    TvFocusSurface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        focusedScale = 1f,
        focusedBorderWidth = 0.dp,
        containerColor = when {
            selected -> NavSelectedWash
            isFocused -> NavFocusWash
            else -> Color.Transparent
        },
        focusRequester = selectedFocusRequester,
        downFocusRequester = contentFocusRequester,
        glow = false,
        onFocusChanged = { isFocused = it },
        contentColor = textPrimary,
        animationSpec = snap(),
    ) {
        // Only drawn when the tab is selected, under its label.
        val accentGradient = Brush.horizontalGradient(listOf(arcCyan, arcBlue, arcViolet))
        Text(
            text = label,
            color = when {
                isFocused || selected -> textPrimary
                else -> textSecondary
            },
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier
                // Gradient underline under the selected label.
                .drawBehind {
                    // The underline is centered: it starts at 28 percent of the width and spans 44
                    // percent, ending at 72 percent. Example: at 1x density on a 100 px wide
                    // label, t is 2 px, the line runs from x 28 to 72 and its top sits 6 px above
                    // the bottom. drawBehind comes before padding, so size includes the 14 and 8
                    // dp padding.
                    if (selected) {
                        val t = 2.dp.toPx()
                        drawRoundRect(
                            brush = accentGradient,
                            topLeft = Offset(size.width * 0.28f, size.height - t - 4.dp.toPx()),
                            size = Size(size.width * 0.44f, t),
                            cornerRadius = CornerRadius(t / 2f),
                        )
                    }
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}

// Within this many pixels of the top of the first item the bar is always shown.
private const val NAV_HIDE_AFTER_PX = 120

// Hides the bar on downward scrolling and shows it again on upward scrolling;
// movements of 2 px or less within the same item are ignored.
@Composable
fun rememberNavBarVisible(listState: LazyListState): Boolean {
    // Starts true, so the bar shows before any scroll event arrives.
    var visible by remember { mutableStateOf(true) }
    // Keyed on listState, so a new list state restarts collection with fresh baselines.
    LaunchedEffect(listState) {
        // Captured once before collecting, so the first emission, which repeats the current
        // position, counts as no movement.
        var lastIndex = listState.firstVisibleItemIndex
        var lastOffset = listState.firstVisibleItemScrollOffset
        // Emits each time the index and offset pair changes.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) ->
                val movedUp = index < lastIndex || (index == lastIndex && offset < lastOffset - 2)
                val movedDown = index > lastIndex || (index == lastIndex && offset > lastOffset + 2)
                when {
                    // Checked first, so near the top the bar shows even on a downward scroll: (0,
                    // 80) keeps it visible, while (0, 130) after moving down hides it.
                    index == 0 && offset <= NAV_HIDE_AFTER_PX -> visible = true
                    movedDown -> visible = false
                    movedUp -> visible = true
                }
                // Baselines move only on counted movement, so slow 1 px steps still add up: from
                // offset 100, the step to 103 passes the threshold and hides the bar.
                if (movedUp || movedDown) {
                    lastIndex = index
                    lastOffset = offset
                }
            }
    }
    return visible
}
