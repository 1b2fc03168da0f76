/*
 * Shows the update pane of Settings from the update view model's state: the installed version,
 * then one status line chosen from the latest version the backend reported, inside a ReadBlock
 * wired to the sidebar and content focus requesters.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.update.UpdateViewModel

/** The installed version and the latest one the backend reports. */
@Composable
fun ColumnScope.UpdatesSettingsContent(
    updateViewModel: UpdateViewModel,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
) {
    // The text follows each new UpdateState only while the lifecycle is at least started.
    val state by updateViewModel.state.collectAsStateWithLifecycle()
    ReadBlock(sidebarFocusRequester, contentFocusRequester) {
        Text("Installed version: ${state.installedVersion}", color = textPrimary, style = MaterialTheme.typography.titleMedium)
        Text(
            when {
                // A null latest version covers both a failed check and one still running, so this
                // line shows until the answer arrives.
                state.latestVersion == null -> "Couldn't check for a newer version."
                // updateAvailable compares part by part, so latest 1.10 against installed 1.9
                // lands here, and an equal or older one falls to the last line.
                state.updateAvailable -> "Version ${state.latestVersion} is out."
                else -> "This is the latest version."
            },
        )
    }
}
