/*
 * Settings panel with three full-width buttons: Profiles, which calls onOpenProfiles; Change
 * password, which opens ChangePasswordDialog; and Sign out. Only the Profiles button takes the
 * content focus requester and an up link to the navigation, so entering the panel lands on it. All
 * three link left to the sidebar. Sign out is guarded by a flag, so repeated presses start one
 * sign-out, and onSignedOut runs after the coordinator's signOut returns.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.People
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.ui.components.MangoButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Profiles, a password change through a QR link, and sign out. */
@Composable
fun ColumnScope.AccountSettingsContent(
    onSignedOut: () -> Unit,
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    onOpenProfiles: () -> Unit,
) {
    val container = (LocalContext.current.applicationContext as DalleVanApplication).container
    val scope = rememberCoroutineScope()
    var changingPassword by remember { mutableStateOf(false) }
    var signingOut by remember { mutableStateOf(false) }
    // Composed next to the column while the flag is set; closing it only clears the flag.
    if (changingPassword) ChangePasswordDialog(onClose = { changingPassword = false })
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The focus entry point of the panel: content focus lands here, and Up goes to the
        // navigation row.
        MangoButton(
            text = "Profiles",
            icon = Icons.Filled.People,
            onClick = onOpenProfiles,
            focusRequester = contentFocusRequester,
            upFocusRequester = navFocusRequester,
            leftFocusRequester = sidebarFocusRequester,
            fullWidth = true,
        )
        MangoButton(
            text = "Change password",
            icon = Icons.Filled.Key,
            onClick = { changingPassword = true },
            leftFocusRequester = sidebarFocusRequester,
            fullWidth = true,
        )
        MangoButton(
            text = if (signingOut) "Signing out…" else "Sign out",
            icon = Icons.Filled.Logout,
            onClick = {
                if (!signingOut) {
                    // Set before the launch, so presses while the coroutine runs are ignored and
                    // the label reads "Signing out…".
                    signingOut = true
                    // Navigation after the sign-out runs on the main thread, wherever the sign-out's work resumed.
                    scope.launch(Dispatchers.Main) {
                        // The scope belongs to this composition, so if the panel leaves
                        // composition before signOut returns, the coroutine is cancelled and
                        // onSignedOut doesn't run.
                        container.accountSwitchCoordinator.signOut()
                        onSignedOut()
                    }
                }
            },
            leftFocusRequester = sidebarFocusRequester,
            fullWidth = true,
        )
    }
}
