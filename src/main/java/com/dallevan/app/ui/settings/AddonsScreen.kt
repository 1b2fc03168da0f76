/*
 * Renders the addons settings page as one scrolling lazy list: a header, a debrid notice, then
 * either an empty hint or one row per installed addon, and finally the refresh item. Addon list
 * and refresh state are read from AddonsViewModel flows. Row actions go back to the model through
 * setEnabled and remove, each keyed by the addon's manifestUrl. Focus between items is wired by
 * hand: the notice's action button jumps down to the first addon row through downTo, and the first
 * row's up goes to the sidebar. Local Compose state holds only the help-dialog flag and each row's
 * focused flag.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.data.model.InstalledAddon
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.arcAccent
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.mangoSurface
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import com.dallevan.app.ui.theme.textTertiary

/**
 * The 96 dp bottom inset leaves blank space after the refresh item, so the list can scroll that
 * item well clear of the bottom edge.
 */
private val AddonsListPadding = PaddingValues(
    start = 8.dp,
    top = 8.dp,
    end = 8.dp,
    bottom = 96.dp,
)

/**
 * Installed addons list plus the refresh row. Rendered inside the parent
 * column's weighted slot, so it takes the remaining height and scrolls the
 * rows within it (via [LazyColumn]).
 */
@Composable
fun ColumnScope.AddonsSettingsContent(
    /** Opens the add/install addon flow. */
    onAddAddon: () -> Unit,
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    /** Focuses the settings sidebar — the first addon row's "up" target. */
    sidebarFocusRequester: FocusRequester,
    model: AddonsViewModel = viewModel(),
) {
    // These are lifecycle-aware collections: while the screen is below STARTED they stop
    // collecting, and the values keep their last state until collection resumes.
    val addons by model.installedAddons.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val refreshMessage by model.refreshMessage.collectAsStateWithLifecycle()

    // While this flag is true the dialog is composed on every recomposition. Its onClose resets
    // the flag to false, which removes the dialog again.
    var showDebridHelp by remember { mutableStateOf(false) }
    if (showDebridHelp) {
        DebridHelpDialog(onClose = { showDebridHelp = false })
    }

    // Focus anchors for the list: the debrid notice's Set-up button, and the
    // first addon row that the Set-up button's "down" jumps to.
    val setupFocus = remember { FocusRequester() }
    // This requester is attached only to the row at index 0. When the list is empty no node holds
    // it, so the Set-up button's down request fails inside downTo and the key event falls through
    // to default navigation.
    val firstRowFocus = remember { FocusRequester() }

    LazyColumn(
        // weight(1f) fills the parent column's remaining space under the header.
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f),
        contentPadding = AddonsListPadding,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header row with the add action scrolls with the list.
        item(key = "header") {
            AddonsHeader(
                onAddAddon = onAddAddon,
                contentFocusRequester = contentFocusRequester,
                navFocusRequester = navFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
                setupFocus = setupFocus,
            )
        }
        // The notice is always shown, whether or not any addons are installed. Its down target is
        // the first row's requester, not the next list item.
        item(key = "debrid_notice") {
            DebridNotice(
                onOpenHelp = { showDebridHelp = true },
                focusRequester = setupFocus,
                downFocusRequester = firstRowFocus,
            )
        }
        // When the list is empty the hint takes the rows' place, but the notice and the refresh
        // item stay in the list.
        if (addons.isEmpty()) {
            item(key = "empty") { EmptyAddonsHint() }
        } else {
            // The manifestUrl serves as the lazy key, so it must be unique across installed
            // addons, since LazyColumn rejects duplicate keys. It is also the identifier passed to
            // setEnabled and remove.
            itemsIndexed(addons, key = { _, addon -> addon.manifestUrl }) { index, addon ->
                AddonRow(
                    addon = addon,
                    focusRequester = if (index == 0) firstRowFocus else FocusRequester(),
                    // The first row's "up" goes to the sidebar; every deeper row
                    // climbs within the column (null).
                    upFocusRequester = if (index == 0) sidebarFocusRequester else null,
                    onToggle = { enabled -> model.setEnabled(addon.manifestUrl, enabled) },
                    onRemove = { model.remove(addon.manifestUrl) },
                )
            }
        }
        // The refresh item gets the model itself for its actions, plus the already-collected
        // refreshing and refreshMessage values for display.
        item(key = "refresh") {
            AddonsRefreshItem(
                model = model,
                sidebarFocusRequester = sidebarFocusRequester,
                refreshing = refreshing,
                refreshMessage = refreshMessage,
            )
        }
    }
}

/**
 * Notice that torrent sources play inside the app while a debrid service
 * (Real-Debrid / TorBox) is still faster. Its action opens DebridHelpDialog.
 */
@Composable
internal fun DebridNotice(onOpenHelp: () -> Unit, focusRequester: FocusRequester, downFocusRequester: FocusRequester) {
    // One shape feeds both clip and border, so the tinted fill and the outline share the same
    // rounded corners. Clip runs before background so the fill is cut to that shape, and padding
    // runs after border so the content sits inside the outline.
    val shape = RoundedCornerShape(MangoDimens.cardCornerRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(arcAccent.copy(alpha = 0.08f))
            .border(1.dp, arcAccent.copy(alpha = 0.25f), shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With the row aligned to Top, the 2 dp top padding inside the 20 dp box lowers the icon
        // slightly relative to the first line of text.
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = null,
            tint = arcAccent,
            modifier = Modifier
                .size(20.dp)
                .padding(top = 2.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("Torrent sources play inside Arc TV.")
                    }
                    append(" A debrid service (Real-Debrid, TorBox) is still faster and needs no downloading.")
                },
                style = MaterialTheme.typography.bodySmall,
                color = textPrimary,
            )
            Spacer(Modifier.height(6.dp))
            // onPreviewKeyEvent sees the key before default focus search does. A DOWN press is
            // therefore consumed only when downTo moves focus; otherwise normal navigation handles
            // it.
            TvFocusSurface(
                onClick = onOpenHelp,
                shape = RoundedCornerShape(8.dp),
                focusedScale = 1.04f,
                focusRequester = focusRequester,
                // Down jumps to the first addon row.
                modifier = Modifier.onPreviewKeyEvent { it.downTo(downFocusRequester) },
            ) {
                DebridNoticeAction()
            }
        }
    }
}

/** The notice's action: the link that opens the debrid guide. */
@Composable
private fun DebridNoticeAction() {
    // The padding gives the label a little room inside the surface's 8 dp rounded focus shape.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Set up a debrid service",
            style = MaterialTheme.typography.labelLarge,
            color = arcAccent,
        )
        Icon(
            imageVector = Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = arcAccent,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * Placeholder shown in the list in place of addon rows when installedAddons is empty.
 */
@Composable
private fun EmptyAddonsHint() {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Icon(
            imageVector = Icons.Filled.Extension,
            contentDescription = null,
            tint = textTertiary,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "No addons installed yet",
            style = MaterialTheme.typography.titleMedium,
            color = textPrimary,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Add a Stremio-compatible addon to bring its catalog into Arc TV.",
            style = MaterialTheme.typography.bodySmall,
            color = textSecondary,
        )
    }
}

/**
 * One installed-addon row: the whole panel is the focus target and activating
 * it ([onToggle]) toggles enabled/disabled, the trailing delete button has its
 * own focus, and a non-interactive [Switch] shows the state.
 */
@Composable
internal fun AddonRow(
    addon: InstalledAddon,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    onToggle: (Boolean) -> Unit,
    onRemove: () -> Unit,
) {
    // Disabled addons read as dimmed.
    val headlineColor = if (addon.enabled) textPrimary else textTertiary
    // Headline and supporting text both drop to the tertiary color for a disabled addon, while the
    // version and types lines are tertiary in either state.
    val supportingColor = if (addon.enabled) textSecondary else textTertiary
    // This flag mirrors the panel's focus through onFocusChanged and decides whether the
    // description marquees. It is remembered per row composition, so it is not kept across leaving
    // and re-entering composition.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Activating the panel passes the inverse of the current state. For example, an enabled
        // addon calls onToggle(false), which calls setEnabled(manifestUrl, false). The On/Off
        // label and switch change only when installedAddons emits the updated addon.
        TvFocusSurface(
            onClick = { onToggle(!addon.enabled) },
            modifier = Modifier.weight(1f).fillMaxWidth(),
            shape = RoundedCornerShape(MangoDimens.cardCornerRadius),
            focusedScale = 1.02f,
            containerColor = mangoSurface,
            contentColor = textPrimary,
            focusRequester = focusRequester,
            upFocusRequester = upFocusRequester,
            onFocusChanged = { focused = it },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = addon.manifest.name,
                            style = MaterialTheme.typography.titleMedium,
                            color = headlineColor,
                        )
                        Spacer(Modifier.width(10.dp))
                        // The version is shown as given with a "v" prefix, so "1.2.0" is displayed
                        // as "v1.2.0".
                        Text(
                            text = "v${addon.manifest.version}",
                            style = MaterialTheme.typography.labelSmall,
                            color = textTertiary,
                        )
                    }
                    // A null description adds neither the spacer nor the text line, so the types
                    // line moves directly under the name.
                    addon.manifest.description?.let { description ->
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = description,
                            style = MaterialTheme.typography.bodySmall,
                            color = supportingColor,
                            // Unfocused: one trailing-ellipsis line.
                            // Focused: marquee the line so a long description
                            // scrolls horizontally to reveal its full text.
                            overflow = if (focused) TextOverflow.Clip else TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = if (focused) {
                                // Int.MAX_VALUE iterations make the scroll repeat for as long as
                                // the row stays focused. The 800 ms delay lets the start of the
                                // line be read first. Clip replaces Ellipsis here so no ellipsis
                                // is drawn into the scrolling text.
                                Modifier.basicMarquee(
                                    iterations = Int.MAX_VALUE,
                                    initialDelayMillis = 800,
                                )
                            } else {
                                Modifier
                            },
                        )
                    }
                    // With no types the spacer and line are skipped. Otherwise, types ["movie",
                    // "series"] are displayed as "Movie  ·  Series".
                    if (addon.manifest.types.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = addon.manifest.types.joinToString("  ·  ") { type ->
                                // Capitalize the first letter (locale-independent).
                                type.replaceFirstChar { it.uppercase() }
                            },
                            style = MaterialTheme.typography.labelSmall,
                            color = textTertiary,
                        )
                    }
                }
                Spacer(Modifier.width(16.dp))
                Text(
                    text = if (addon.enabled) "On" else "Off",
                    style = MaterialTheme.typography.labelLarge,
                    color = supportingColor,
                )
                Spacer(Modifier.width(12.dp))
                // A null onCheckedChange makes the switch display-only, so it takes no clicks or
                // focus of its own and mirrors addon.enabled.
                Switch(
                    checked = addon.enabled,
                    onCheckedChange = null, // row is the click/focus target
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = mangoBackground,
                        checkedTrackColor = textPrimary,
                        checkedBorderColor = textPrimary,
                        uncheckedThumbColor = textTertiary,
                        uncheckedTrackColor = mangoBackground,
                        uncheckedBorderColor = textTertiary,
                    ),
                )
            }
        }
        // The delete surface has no explicit requester or up target, so it is reached only by
        // ordinary horizontal focus movement from the panel. Activating it calls remove with this
        // addon's manifestUrl.
        TvFocusSurface(
            onClick = onRemove,
            shape = RoundedCornerShape(8.dp),
            containerColor = mangoBackground,
            contentColor = textPrimary,
        ) {
            // The description carries the addon name, so each row's delete button is announced
            // distinctly.
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = "Remove ${addon.manifest.name}",
                modifier = Modifier.padding(10.dp),
                tint = textSecondary,
            )
        }
    }
}

/** Hand focus to [target] on a D-pad DOWN keydown. Swallows the event only when
 *  the focus request succeeds. */
internal fun KeyEvent.downTo(target: FocusRequester): Boolean {
    // Any other key, and the key-up of DOWN itself, returns false so the event keeps propagating.
    // The result is true whenever requestFocus completes without throwing, and false if it throws,
    // for example when no composed node holds the target requester.
    if (key != Key.DirectionDown || type != KeyEventType.KeyDown) return false
    return runCatching { target.requestFocus() }.isSuccess
}
