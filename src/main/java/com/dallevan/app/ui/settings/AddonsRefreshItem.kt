package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/**
 * The last item of the addons settings list.
 * Renders the "Refresh addons" button and the latest refresh message, if any.
 */
@Composable
internal fun AddonsRefreshItem(
    model: AddonsViewModel,
    sidebarFocusRequester: FocusRequester,
    refreshing: Boolean,
    refreshMessage: String?,
) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label reads refreshing during composition, so the text switches between
            // the two labels whenever that state changes. Only the sidebar focus requester is
            // passed here.
            MangoButton(
                text = if (refreshing) "Refreshing..." else "Refresh addons",
                style = MangoButtonStyle.GLASS, icon = Icons.Filled.Refresh,
                onClick = { model.refresh() },
                leftFocusRequester = sidebarFocusRequester,
                compact = true,
                contentColor = textPrimary
            )
            // With a null message, neither the spacer nor the text is composed, leaving the button
            // alone in the row.
            refreshMessage?.let { message ->
                Spacer(Modifier.width(16.dp))
                Text(message, style = MaterialTheme.typography.bodySmall, color = textSecondary)
            }
        }
}
