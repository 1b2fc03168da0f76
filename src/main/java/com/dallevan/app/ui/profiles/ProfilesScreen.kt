/*
 * Shows a profile picker that switches between four views in a fixed order of priority: a spinner
 * until the model's state is ready, the profile editor while an edit target is set, a PIN pad
 * while a PIN-protected profile is pending, and otherwise the row of tiles. Remembered local state
 * decides which view shows. choose() passes the selection to ProfilesViewModel.choose on a
 * coroutine, then either calls onProfileChosen or sends the failure text to the PIN pad or to the
 * line under the tiles. The add tile appears only below the profile limit, and it raises the Plus
 * ask instead of the editor when the user lacks Plus and is eligible for the ask.
 */
package com.dallevan.app.ui.profiles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.data.profile.Profile
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.plus.PROFILES_ASK
import com.dallevan.app.ui.plus.PlusAskDialog
import com.dallevan.app.ui.plus.rememberPlusAskEligible
import com.dallevan.app.ui.theme.ArcAccent
import com.dallevan.app.ui.theme.ErrorCoral
import com.dallevan.app.ui.theme.MangoBackground
import com.dallevan.app.ui.theme.MangoSurface
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * "Who's watching?": choosing a profile (its PIN first when it has one) makes it the watching
 * one, then [onProfileChosen]. "Manage Profiles" turns the tiles into edit buttons; the add tile
 * opens the editor for a new profile, or without Plus the profiles Plus ask ([onGetPlus] its Get Plus).
 */
@Composable
fun ProfilesScreen(
    onProfileChosen: () -> Unit,
    onGetPlus: () -> Unit,
    model: ProfilesViewModel = viewModel(),
) {
    // Collecting with the lifecycle stops updates while the screen is below STARTED, so state can
    // lag until it returns.
    val state by model.uiState.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // A non-null target replaces the whole screen with the editor; setting it back to null returns
    // to the tiles.
    var editing by remember { mutableStateOf<EditTarget?>(null) }
    var managing by remember { mutableStateOf(false) }
    // The profile whose PIN pad is open; null hides the pad.
    var pinFor by remember { mutableStateOf<Profile?>(null) }
    var pinError by remember { mutableStateOf<String?>(null) }
    // Incremented on each failed PIN and passed to PinPad as resetKey, so every failed try gives a
    // new key even when the error text repeats.
    var attempt by remember { mutableIntStateOf(0) }
    // Failure text for profiles chosen without a PIN; each tile click clears it.
    var message by remember { mutableStateOf<String?>(null) }
    // Attached only to the first profile tile, so it has a target only while the tile row shows at
    // least one profile.
    val firstTile = remember { FocusRequester() }
    val askEligible = rememberPlusAskEligible()
    var askPlus by remember { mutableStateOf(false) }

    // A null pin means the profile was chosen straight from its tile, so a failure goes to the
    // line under the tiles. With a pin, the failure goes to the pad and pinFor stays set, so the
    // pad remains open for another try.
    fun choose(profile: Profile, pin: String?) {
        scope.launch {
            when (val result = model.choose(profile.id, pin)) {
                ProfileResult.Ok -> onProfileChosen()
                is ProfileResult.Failed -> if (pin == null) message = result.message else {
                    pinError = result.message
                    attempt++
                }
            }
        }
    }

    // Runs when readiness changes or the editor or PIN pad opens or closes. runCatching absorbs
    // the exception requestFocus throws when the first tile isn't composed, for example under the
    // spinner or when there are no profiles.
    LaunchedEffect(state.ready, editing, pinFor) { runCatching { firstTile.requestFocus() } }

    Box(Modifier.fillMaxSize().background(MangoBackground), contentAlignment = Alignment.Center) {
        // Local copies let the delegated state be smart-cast to non-null in the branches below.
        val target = editing
        val locked = pinFor
        // Branch order sets priority: if an edit target and a PIN profile were both set, the
        // editor would show.
        when {
            !state.ready -> CircularProgressIndicator(color = ArcAccent)
            target != null -> ProfileEditor(target, model, onDone = { editing = null })
            locked != null -> PinPad(
                title = "Enter the PIN for ${locked.name}",
                error = pinError,
                resetKey = attempt,
                onComplete = { choose(locked, it) },
                onCancel = { pinFor = null },
            )
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (managing) "Manage profiles" else "Who's watching?",
                    color = TextPrimary,
                    style = MaterialTheme.typography.headlineMedium,
                )
                Spacer(Modifier.height(32.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // A kids profile with a PIN gets the caption "Kids · PIN". A profile with
                    // neither gets an empty caption.
                    state.profiles.forEachIndexed { index, profile ->
                        ProfileTile(
                            label = profile.name,
                            caption = listOfNotNull("Kids".takeIf { profile.isKids }, "PIN".takeIf { profile.hasPin }).joinToString(" · "),
                            focusRequester = firstTile.takeIf { index == 0 },
                            onClick = {
                                message = null
                                when {
                                    // In manage mode a click opens the editor for any profile,
                                    // including one with a PIN, without showing the pad here.
                                    managing -> editing = EditTarget.Existing(profile)
                                    // Clearing the previous error first keeps an earlier profile's
                                    // failure off this profile's pad.
                                    profile.hasPin -> {
                                        pinError = null
                                        pinFor = profile
                                    }
                                    else -> choose(profile, null)
                                }
                            },
                        ) { ProfileAvatarTile(avatarId = profile.avatar, size = 120.dp, cornerRadius = 16.dp) }
                    }
                    // The list is already cut down by visibleProfiles, so with a limit of 5 and 5
                    // visible profiles the add tile disappears.
                    if (state.profiles.size < state.limit) {
                        // The add tile gets no focus requester, so initial focus never lands on
                        // it.
                        ProfileTile(label = "Add Profile", caption = "", focusRequester = null, onClick = {
                            if (!state.plus && askEligible) askPlus = true else editing = EditTarget.New
                        }) {
                            Box(Modifier.size(120.dp).background(MangoSurface), contentAlignment = Alignment.Center) {
                                Icon(Icons.Default.Add, contentDescription = null, tint = TextSecondary, modifier = Modifier.size(48.dp))
                            }
                        }
                    }
                }
                message?.let {
                    Spacer(Modifier.height(16.dp))
                    Text(it, color = ErrorCoral, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(32.dp))
                MangoButton(
                    text = if (managing) "Done" else "Manage Profiles",
                    icon = if (managing) Icons.Default.Check else Icons.Default.Edit,
                    onClick = { managing = !managing },
                )
            }
        }
    }
    // Composed outside the Box so the dialog can sit over any of the views. onGo closes it before
    // calling onGetPlus.
    if (askPlus) PlusAskDialog(PROFILES_ASK, onClose = { askPlus = false }, onGo = { askPlus = false; onGetPlus() })
}

/**
 * Wraps a picture slot, label and caption in one focusable surface with rounded corners, so the
 * whole tile reacts to the remote.
 */
@Composable
private fun ProfileTile(
    label: String,
    caption: String,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    TvFocusSurface(onClick = onClick, shape = RoundedCornerShape(16.dp), focusRequester = focusRequester) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            content()
            Spacer(Modifier.height(10.dp))
            Text(label, color = TextPrimary, style = MaterialTheme.typography.titleMedium)
            SmallCaption(caption)
        }
    }
}
