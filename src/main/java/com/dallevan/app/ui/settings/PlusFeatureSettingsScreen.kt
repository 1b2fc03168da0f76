/*
 * Shows the Plus settings panel and one reusable switch row for it. The panel reads Plus status
 * from the application container's plus repository. While that status is not active, it shows a
 * lock notice and composes nothing else. Once active, it lists a smart-source-picking row whose
 * value lives in DevicePlayerPrefs and is mirrored in local Compose state. The row is a clickable
 * TV focus surface that draws a read-only Switch, and it takes the content and sidebar focus
 * requesters so it can be focused and linked leftward.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.player.DevicePlayerPrefs
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.mangoSurface
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import com.dallevan.app.ui.theme.textTertiary
import com.dallevan.app.ui.theme.MangoDimens

/**
 * Declared on ColumnScope so both branches can use weight(1f) to fill the space left in the parent
 * column.
 */
@Composable
fun ColumnScope.PlusFeatureSettingsContent(
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
) {
    val context = LocalContext.current
    // Throws ClassCastException if the application is not a DalleVanApplication.
    val container = (context.applicationContext as DalleVanApplication).container
    // The status flow is collected as lifecycle-aware state, so a change to active or inactive
    // recomposes this content and switches between the lock notice and the list.
    val plusState by container.plusRepository.status.collectAsStateWithLifecycle()

    // The early return skips the remembered preference state and the list entirely, so the
    // preference is read only once Plus is active.
    if (!plusState.active) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = textTertiary)
            Spacer(Modifier.height(8.dp))
            Text(
                "Plus settings are only for Arc TV Plus.",
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        return
    }

    // The preference is read once when this state enters composition; after that, onToggle keeps
    // the local state and the stored preference in step.
    var smartPicking by remember { mutableStateOf(DevicePlayerPrefs.smartSourcePicking(context)) }

    LazyColumn(
        modifier = Modifier.weight(1f),
        contentPadding = settingsListPadding,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A fixed key keeps this item's identity stable across recompositions.
        item(key = "smart_picking") {
            // onToggle flips the local state first and then stores the flipped value, so starting
            // from false the state becomes true and true is written.
            SettingsSwitchRow(
                title = "Smart source picking",
                description = "Skips Select a Source and starts the best source for this device. If none surely plays, you still get the list.",
                checked = smartPicking,
                onToggle = {
                    smartPicking = !smartPicking
                    DevicePlayerPrefs.setSmartSourcePicking(context, smartPicking)
                },
                contentFocusRequester = contentFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
            )
        }
    }
}

/**
 * Both focus requesters default to null, so the row can be used without focus wiring.
 */
@Composable
fun SettingsSwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    onToggle: () -> Unit,
    contentFocusRequester: FocusRequester? = null,
    sidebarFocusRequester: FocusRequester? = null,
) {
    // Clicking the surface runs onToggle, and the sidebar requester is passed as its left focus
    // target.
    TvFocusSurface(
        onClick = onToggle,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(MangoDimens.cardCornerRadius),
        focusedScale = 1.02f,
        containerColor = mangoSurface,
        focusRequester = contentFocusRequester,
        leftFocusRequester = sidebarFocusRequester,
        contentColor = textPrimary,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text column take all width not used by the On/Off label, the
            // spacers and the switch.
            Column(modifier = Modifier.weight(1f)) {
                // The title is drawn in the secondary colour while the switch is off, so an
                // enabled setting stands out.
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (checked) textPrimary else textSecondary,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                )
            }
            Spacer(Modifier.width(16.dp))
            // The On/Off label repeats the checked state as text next to the switch.
            Text(if (checked) "On" else "Off", color = textSecondary, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.width(12.dp))
            // Toggling is handled by the surrounding focus surface.
            Switch(
                checked = checked,
                onCheckedChange = null,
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
}
