package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/**
 * The header item of the addons settings list.
 * Renders the addons hint and the "Add Addon" button.
 * Renders as one row: the hint text on the left, the add button on the right.
 */
@Composable
internal fun AddonsHeader(
    onAddAddon: () -> Unit,
    contentFocusRequester: FocusRequester,
    navFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    setupFocus: FocusRequester,
) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the hint all width the button does not use, keeping the button at
            // the row's end.
            Text(
                "Stremio-compatible addons contribute their catalogs directly into Home.",
                style = MaterialTheme.typography.bodySmall,
                color = textSecondary,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(20.dp))
            // The preview handler sees each key event before the button's own key handling, so
            // it.downTo(setupFocus) gets the first say.
            MangoButton(
                text = "Add Addon", icon = Icons.Filled.Add,
                onClick = onAddAddon,
                modifier = Modifier.onPreviewKeyEvent { it.downTo(setupFocus) },
                style = MangoButtonStyle.FILLED,
                focusRequester = contentFocusRequester,
                upFocusRequester = navFocusRequester,
                leftFocusRequester = sidebarFocusRequester,
                compact = true,
                contentColor = textPrimary
            )
        }
}
