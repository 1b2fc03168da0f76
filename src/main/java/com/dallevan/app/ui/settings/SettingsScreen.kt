/*
 * Builds the TV settings screen as a master/detail layout: a scrolling sidebar of category rows
 * grouped under headings, beside a pane that shows the selected category's content. SettingsScreen
 * owns the selected category and one FocusRequester per category. It hands both to SettingsLayout,
 * which draws the rows and calls the pane lambda, and SettingsDetailPane then switches on the
 * category to the matching content composable. D-pad focus is wired by hand: the Account row
 * reaches up to the nav bar, Right on any row jumps into the pane content, and the pane is given
 * the selected row's requester as its sidebar target. Plus-tier categories show a lock and a Plus
 * tag while Plus is inactive, and clicking one opens an upsell dialog instead of selecting it.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.platform.LocalContext
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.plus.PlusAsk
import com.dallevan.app.ui.plus.PlusAskDialog
import com.dallevan.app.ui.theme.ArcBrandGradient
import com.dallevan.app.ui.theme.ArcCyan
import com.dallevan.app.ui.theme.ArcViolet
import com.dallevan.app.ui.theme.DividerSubtle
import com.dallevan.app.ui.theme.MangoBackground
import com.dallevan.app.ui.theme.MangoBackgroundElevated
import com.dallevan.app.ui.theme.MangoSurface
import com.dallevan.app.ui.theme.MangoSurfaceHigh
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary
import com.dallevan.app.ui.theme.TextTertiary
import com.dallevan.app.ui.theme.TolerantBringIntoView
import com.dallevan.app.ui.update.UpdateViewModel
import kotlinx.coroutines.launch

/** Scale for settings text. */
private const val SettingsTextScale = 0.88f

/** Sidebar sections: a heading and its categories, in display order. */
private val SettingsGroups: List<Pair<String, List<SettingsCategory>>> = listOf(
    "You" to listOf(
        SettingsCategory.ACCOUNT,
        SettingsCategory.PLUS,
        SettingsCategory.PLUS_SETTINGS,
        SettingsCategory.RECOMMENDATIONS,
        SettingsCategory.STATS,
    ),
    "Content" to listOf(
        SettingsCategory.ADDONS,
        SettingsCategory.HOME_ROWS,
        SettingsCategory.BLOCKED_GENRES,
    ),
    "Playback & sound" to listOf(
        SettingsCategory.PLAYER,
        SettingsCategory.SUBTITLES,
        SettingsCategory.AUDIO,
        SettingsCategory.SOUNDS,
    ),
    "App" to listOf(
        SettingsCategory.UPDATES,
    ),
)

/** Space below the last card of a group. */
private val SettingsCardBottomGap = 10.dp

/** Content padding shared by settings lists. */
val settingsListPadding =
    PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 72.dp)

/**
 * Screen entry point: gets the Plus status from the application container, picks the first tab,
 * and builds the pane lambda that SettingsLayout calls with the selected category and that row's
 * requester.
 */
@Composable
fun SettingsScreen(
    onNavigate: (String) -> Unit,
    onSignedOut: () -> Unit,
    onAddAddon: () -> Unit,
    updateViewModel: UpdateViewModel,
) {
    // Shared by the scaffold, the Account row's Up move and every content pane, so they all reach
    // the same nav-bar target.
    val navFocusRequester = remember { FocusRequester() }

    // One focus target per sidebar row.
    val accountRowFocusRequester = remember { FocusRequester() }
    // remember keeps each requester the same object across recompositions, so a request made later
    // still reaches the node it was attached to.
    val addonsRowFocusRequester = remember { FocusRequester() }
    val homeRowsRowFocusRequester = remember { FocusRequester() }
    val blockedGenresRowFocusRequester = remember { FocusRequester() }
    val soundsRowFocusRequester = remember { FocusRequester() }
    val subtitlesRowFocusRequester = remember { FocusRequester() }
    val audioRowFocusRequester = remember { FocusRequester() }
    val playerRowFocusRequester = remember { FocusRequester() }
    val plusRowFocusRequester = remember { FocusRequester() }
    val statsRowFocusRequester = remember { FocusRequester() }
    val recommendationsRowFocusRequester = remember { FocusRequester() }
    val updatesRowFocusRequester = remember { FocusRequester() }
    val plusSettingsRowFocusRequester = remember { FocusRequester() }

    // Plus status drives the sidebar's lock badges.
    val container = (LocalContext.current.applicationContext as DalleVanApplication).container
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new status recomposes the sidebar, so lock badges appear or clear without leaving the
    // screen.
    val plusStatus by container.plusRepository.status.collectAsStateWithLifecycle()

    // Target of D-pad Right from every sidebar row; the detail pane receives it as
    // contentFocusRequester, so each content composable must attach it to one of its own nodes for
    // Right to land there.
    val paneContentFocusRequester = remember { FocusRequester() }

    // A pending one-shot request opens Plus or Plus settings; any other entry starts on Account.
    var selected by remember {
        // Runs only on first composition because it sits inside remember; recompositions keep
        // whatever tab the user picked since.
        mutableStateOf(
            when {
                // when stops at the first true branch, so if takePlus returns true then
                // takePlusSettings is never called on that entry.
                PendingSettingsTab.takePlus() -> SettingsCategory.PLUS
                PendingSettingsTab.takePlusSettings() -> SettingsCategory.PLUS_SETTINGS
                else -> SettingsCategory.ACCOUNT
            },
        )
    }

    // The when has to cover every SettingsCategory because it is used as an expression, so a new
    // enum entry fails to compile until it gets a requester here.
    fun rowFocusRequesterFor(category: SettingsCategory): FocusRequester = when (category) {
        SettingsCategory.ACCOUNT -> accountRowFocusRequester
        SettingsCategory.ADDONS -> addonsRowFocusRequester
        SettingsCategory.HOME_ROWS -> homeRowsRowFocusRequester
        SettingsCategory.BLOCKED_GENRES -> blockedGenresRowFocusRequester
        SettingsCategory.SOUNDS -> soundsRowFocusRequester
        SettingsCategory.SUBTITLES -> subtitlesRowFocusRequester
        SettingsCategory.AUDIO -> audioRowFocusRequester
        SettingsCategory.PLAYER -> playerRowFocusRequester
        SettingsCategory.PLUS -> plusRowFocusRequester
        SettingsCategory.STATS -> statsRowFocusRequester
        SettingsCategory.RECOMMENDATIONS -> recommendationsRowFocusRequester
        SettingsCategory.UPDATES -> updatesRowFocusRequester
        SettingsCategory.PLUS_SETTINGS -> plusSettingsRowFocusRequester
    }

    // Selection is only ever changed through onSelect, the pane's onOpenPlus, or the dialog's
    // onGo, which all write the same selected state.
    SettingsLayout(
        selected = selected,
        onSelect = { selected = it },
        plusActive = plusStatus.active,
        onNavigate = onNavigate,
        navFocusRequester = navFocusRequester,
        paneContentFocusRequester = paneContentFocusRequester,
        rowFocusRequesterFor = ::rowFocusRequesterFor,
        pane = { category, sidebarFocus ->
            SettingsDetailPane(
                category = category,
                navFocusRequester = navFocusRequester,
                contentFocusRequester = paneContentFocusRequester,
                sidebarFocusRequester = sidebarFocus,
                updateViewModel = updateViewModel,
                onSignedOut = onSignedOut,
                onAddAddon = onAddAddon,
                onOpenProfiles = { onNavigate("profiles") },
                onOpenPlus = { selected = SettingsCategory.PLUS },
            )
        },
    )
}

/** Master/detail shell: the category sidebar beside the selected category's pane. */
@Composable
fun SettingsLayout(
    selected: SettingsCategory,
    onSelect: (SettingsCategory) -> Unit,
    plusActive: Boolean,
    onNavigate: (String) -> Unit,
    navFocusRequester: FocusRequester,
    paneContentFocusRequester: FocusRequester,
    rowFocusRequesterFor: (SettingsCategory) -> FocusRequester,
    pane: @Composable (SettingsCategory, FocusRequester) -> Unit,
) {
    // The sidebar scrolls so a focused row can always be brought fully into view.
    val sidebarScroll = rememberScrollState()
    // The focus callback is not a coroutine, so this scope is what lets it start the animated
    // scroll of the sidebar.
    val sidebarScope = rememberCoroutineScope()
    // Non-null while the upsell dialog is showing; it holds the ask built for the locked row that
    // was clicked.
    var lockedAsk by remember { mutableStateOf<PlusAsk?>(null) }

    // onClose and onGo both clear the ask before anything else, so the dialog is gone on the next
    // frame; onGo then switches the pane to Plus.
    lockedAsk?.let { ask ->
        PlusAskDialog(
            ask = ask,
            onClose = { lockedAsk = null },
            onGo = { lockedAsk = null; onSelect(SettingsCategory.PLUS) },
        )
    }

    TolerantBringIntoView(topTolerance = 64, bottomTolerance = 14) {
        // The scaffold's own scrolling is off because the sidebar column below has its own
        // verticalScroll; its content target is the Account row, the first row in the sidebar.
        SettingsScaffold(
            title = "Settings",
            onNavigate = onNavigate,
            navFocusRequester = navFocusRequester,
            contentFocusRequester = rowFocusRequesterFor(SettingsCategory.ACCOUNT),
            contentPadding = 16.dp,
            columnWidth = 4.dp,
            headerBottomPadding = 0.dp,
            scrollable = false,
        ) {
            // Weights 1 and 2 split the width one third to two thirds; on 960dp of content that
            // gives a 320dp sidebar and a 640dp pane.
            Row(modifier = Modifier.fillMaxSize()) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(sidebarScroll)
                        .padding(settingsListPadding),
                ) {
                    // Groups render in list order, each as a heading, its rows, then a gap; a
                    // category missing from SettingsGroups gets no row, so its requester is never
                    // attached.
                    SettingsGroups.forEach { (label, categories) ->
                        Text(
                            text = label,
                            color = TextTertiary,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(start = 6.dp, bottom = 8.dp),
                        )
                        // locked is worked out fresh on each recomposition from the current
                        // plusActive, so it needs no state of its own.
                        categories.forEach { item ->
                            val locked = item.tier == SettingsTier.PLUS && !plusActive
                            SettingsSidebarRow(
                                category = item,
                                selected = item == selected,
                                locked = locked,
                                onClick = {
                                    if (locked) {
                                        // Selection is left unchanged, so the pane keeps showing
                                        // the previous category while the dialog is open.
                                        lockedAsk = PlusLocks.spotlight(item)
                                    } else {
                                        // Only unlocked rows reach onSelect, which makes this
                                        // click the only sidebar path that changes the pane.
                                        onSelect(item)
                                    }
                                },
                                focusRequester = rowFocusRequesterFor(item),
                                focusUp = if (item == SettingsCategory.ACCOUNT) navFocusRequester else null,
                                focusRight = paneContentFocusRequester,
                                // The first row also reveals the group heading above it.
                                onFocused = if (item == SettingsCategory.ACCOUNT) {
                                    { sidebarScope.launch { sidebarScroll.animateScrollTo(0) } }
                                } else {
                                    null
                                },
                            )
                        }
                        // Follows the last group too; the 72dp bottom of settingsListPadding adds
                        // further room under it.
                        Spacer(Modifier.height(SettingsCardBottomGap))
                    }
                }
                // Pane box takes the remaining two thirds and the full height; its content decides
                // whether it scrolls.
                Box(
                    modifier = Modifier
                        .weight(2f)
                        .fillMaxHeight(),
                ) {
                    // Passing the selected row's requester gives the pane a way back to the exact
                    // row that opened it, not just to the top of the sidebar.
                    pane(selected, rowFocusRequesterFor(selected))
                }
            }
        }
    }
}

/** One sidebar row: icon tile, title and, when locked, a Plus tag. */
@Composable
private fun SettingsSidebarRow(
    category: SettingsCategory,
    selected: Boolean,
    locked: Boolean = false,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    focusUp: FocusRequester? = null,
    focusRight: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
) {
    // One shape serves both the focus surface and its highlight, so the focus outline and the
    // selected fill line up.
    val shape = RoundedCornerShape(12.dp)
    TvFocusSurface(
        onClick = onClick,
        // D-pad Right jumps to [focusRight]; the event is consumed only if the focus request succeeded.
        modifier = Modifier
            .fillMaxWidth()
            .onPreviewKeyEvent { event ->
                val target = focusRight
                // Only KeyDown of Right is handled; the matching KeyUp and all other keys return
                // false and go on to normal focus search.
                if (target != null &&
                    event.key == Key.DirectionRight &&
                    event.type == KeyEventType.KeyDown
                ) {
                    // runCatching catches the exception requestFocus throws when the requester is
                    // not attached to a node; isSuccess only means no exception was thrown, and in
                    // that failure case false lets default focus search handle Right.
                    runCatching { target.requestFocus() }.isSuccess
                } else {
                    false
                }
            },
        shape = shape,
        focusedScale = 1.02f,
        containerColor = if (selected) MangoSurfaceHigh else Color.Transparent,
        focusRequester = focusRequester,
        upFocusRequester = focusUp,
        onFocusChanged = { focused -> if (focused) onFocused?.invoke() },
        contentColor = TextPrimary,
    ) {
        // The selected row carries a short gradient rail on its leading edge.
        val leadingWidth = 3.dp
        // drawBehind sits before padding in the chain, so size is the whole row and the rail hugs
        // the row's left edge rather than the padded content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .drawBehind {
                    // The rail starts 22% down and is 56% tall, leaving 22% below, so it is
                    // centred; on a 44px row it starts at 9.68px and is 24.64px tall.
                    if (selected) {
                        drawRoundRect(
                            brush = ArcBrandGradient,
                            topLeft = Offset(0f, size.height * 0.22f),
                            size = Size(leadingWidth.toPx(), size.height * 0.56f),
                            cornerRadius = CornerRadius(1.5.dp.toPx()),
                        )
                    }
                }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A locked row swaps its category icon for a lock, so the row's own icon shows only
            // once Plus is active.
            CategoryIconTile(
                vector = if (locked) Icons.Filled.Lock else category.icon,
                selected = selected,
                sizeDp = 32,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = category.title,
                color = when {
                    // locked is tested before selected, so a locked category stays muted even if
                    // it became selected through the pending-tab path.
                    locked -> TextTertiary
                    selected -> TextPrimary
                    else -> TextSecondary
                },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                // weight(1f, fill = false) keeps the Plus tag right after the title.
                modifier = Modifier.weight(1f, fill = false),
            )
            // The tag sits after the title; because the title is weighted without fill, the tag
            // follows the text instead of being pushed to the far edge.
            if (locked) {
                Spacer(Modifier.width(8.dp))
                PlusTag()
            }
        }
    }
}

/** Rounded icon tile: brand gradient with a dark glyph when selected, a neutral tile with a
 *  muted glyph otherwise. */
@Composable
private fun CategoryIconTile(vector: ImageVector, selected: Boolean, sizeDp: Int) {
    // Corner radius is a third-ish of the tile: 32dp gives 10dp corners, 40dp gives 12.5dp.
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(RoundedCornerShape((sizeDp / 3.2f).dp))
            .then(if (selected) Modifier.background(ArcBrandGradient) else Modifier.background(MangoSurface)),
        contentAlignment = Alignment.Center,
    ) {
        // Glyph is 58% of the tile, 18.56dp in a 32dp tile and 23.2dp in a 40dp one; it has no
        // content description because the title text beside it names the category.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size((sizeDp * 0.58f).dp),
            tint = if (selected) MangoBackground else TextSecondary,
        )
    }
}

/** Detail pane: a header (category icon, title and description) above a hairline, then the
 *  category's settings content. */
@Composable
fun SettingsDetailPane(
    category: SettingsCategory,
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    updateViewModel: UpdateViewModel,
    onSignedOut: () -> Unit,
    onAddAddon: () -> Unit,
    onOpenProfiles: () -> Unit,
    onOpenPlus: () -> Unit = {},
) {
    // Header, hairline and content stack top-down in a column that fills the pane.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Section header: icon tile beside the title and description.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Always drawn as selected, so the pane header uses the gradient tile whatever the
            // sidebar row looks like.
            CategoryIconTile(vector = category.icon, selected = true, sizeDp = 40)
            Spacer(Modifier.width(14.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = category.title,
                    color = TextPrimary,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = category.subtitle,
                    color = TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Hairline separator between the header and the section's content.
        Spacer(Modifier.height(12.dp))
        // One-dp box filled with DividerSubtle, with 12dp of space above and below it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(DividerSubtle),
        )
        Spacer(Modifier.height(12.dp))

        // Every category has a branch, and the requesters passed vary: SOUNDS gets none for the
        // sidebar, while UPDATES, STATS, RECOMMENDATIONS and PLUS_SETTINGS get none for the nav
        // bar.
        when (category) {
            SettingsCategory.ACCOUNT -> AccountSettingsContent(
                onSignedOut = onSignedOut,
                navFocusRequester = navFocusRequester,
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
                onOpenProfiles = onOpenProfiles,
            )
            SettingsCategory.PLAYER -> PlayerSettingsContent(
                navFocusRequester = navFocusRequester,
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
            SettingsCategory.AUDIO -> AudioSettingsContent(
                navFocusRequester = navFocusRequester,
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
            SettingsCategory.SUBTITLES -> SubtitleSettingsContent(
                navFocusRequester = navFocusRequester,
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
            SettingsCategory.SOUNDS -> SoundSettingsContent(
                navFocusRequester = navFocusRequester,
                contentFocusRequester = contentFocusRequester,
            )
            SettingsCategory.ADDONS -> AddonsSettingsContent(
                onAddAddon = onAddAddon,
                navFocusRequester = navFocusRequester,
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
            SettingsCategory.UPDATES -> UpdatesSettingsContent(
                updateViewModel = updateViewModel,
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
            SettingsCategory.HOME_ROWS -> HomeRowsSettingsContent(
                navFocusRequester = navFocusRequester,
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
            SettingsCategory.BLOCKED_GENRES -> BlockedGenresSettingsContent(
                navFocusRequester = navFocusRequester,
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
            // Stats is the only pane given onOpenPlus, which sets the selection to Plus directly
            // without the sidebar's lock check.
            SettingsCategory.STATS -> StatsSettingsContent(
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
                onOpenPlus = onOpenPlus,
            )
            SettingsCategory.RECOMMENDATIONS -> RecommendationsSettingsContent(
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
            SettingsCategory.PLUS -> PlusSettingsContent(
                navFocusRequester = navFocusRequester,
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
            SettingsCategory.PLUS_SETTINGS -> PlusFeatureSettingsContent(
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
        }
    }
}

/** Small "Plus" pill with a soft gradient glow, shown beside locked categories. */
@Composable
fun PlusTag(text: String = "Plus") {
    // RoundedCornerShape(50) is 50 percent corners, so the background and border form a full pill
    // at any text width.
    val pill = RoundedCornerShape(50)
    Text(
        text = text,
        modifier = Modifier
            .drawBehind {
                // The glow is drawn first in the modifier chain, under the pill background, and is
                // 3dp larger on every side; with 16dp text plus 4dp padding the element is 20dp
                // tall, so the glow is 26dp tall with 10dp corners.
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        listOf(ArcCyan.copy(alpha = 0.28f), ArcViolet.copy(alpha = 0.28f)),
                    ),
                    topLeft = Offset(-3.dp.toPx(), -3.dp.toPx()),
                    size = Size(size.width + 6.dp.toPx(), size.height + 6.dp.toPx()),
                    cornerRadius = CornerRadius(size.height / 2),
                )
            }
            .background(MangoBackgroundElevated, pill)
            .border(1.dp, ArcBrandGradient, pill)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = ArcCyan,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
}
