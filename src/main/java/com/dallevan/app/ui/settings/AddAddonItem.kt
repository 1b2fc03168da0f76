package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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
 * An item of the addons settings list.
 * Renders the addons hint and the "Add Addon" button.
 */
internal class AddAddonItem(
    private val onAddAddon: () -> Unit,
    private val contentFocusRequester: FocusRequester,
    private val navFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val helpLinkFocus: FocusRequester,
) {
    /**
     * Renders as one row: the hint text on the left, the add button on the right.
     */
    @Composable operator fun invoke(item: LazyItemScope) {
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
            // downTo(it, helpLinkFocus) gets the first say.
            MangoButton(
                text = "Add Addon", icon = Icons.Filled.Add,
                onClick = onAddAddon,
                modifier = Modifier.onPreviewKeyEvent { downTo(it, helpLinkFocus) },
                style = MangoButtonStyle.FILLED,
                contentFocusRequester = contentFocusRequester,
                navFocusRequester = navFocusRequester,
                sidebarFocusRequester = sidebarFocusRequester,
                compact = true,
                contentColor = textPrimary
            )
        }
    }
}
