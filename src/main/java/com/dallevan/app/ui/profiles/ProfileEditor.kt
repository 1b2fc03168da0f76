/*
 * Runs profile editing as a small state machine: a form, plus PIN-pad steps for the current PIN, a
 * new PIN and its confirmation. Edits stay in remembered local state until Save. Save checks the
 * name, asks for the current PIN when the stored profile has one, then calls create or update on
 * the view model inside a coroutine. Delete takes the same PIN path into delete. A PIN change is
 * only staged as a PinChange value and is sent with the save. Success calls onDone. Failure shows
 * the message and raises an attempt counter that every pad receives as resetKey.
 */
package com.dallevan.app.ui.profiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.profile.AVATARS
import com.dallevan.app.data.profile.PinChange
import com.dallevan.app.data.profile.ProfileException
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.ArcAccent
import com.dallevan.app.ui.theme.ErrorCoral
import com.dallevan.app.ui.theme.TextPrimary
import kotlinx.coroutines.launch

/**
 * Creates or edits a profile: name, avatar, kids flag and PIN (set twice to confirm, or removed).
 * Saving or deleting a PIN-protected profile asks its current PIN first. [onDone] returns to the
 * picker.
 */
@Composable
internal fun ProfileEditor(target: EditTarget, model: ProfilesViewModel, onDone: () -> Unit) {
    // This is null when a new profile is being created.
    val existing = (target as? EditTarget.Existing)?.profile
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    // A new profile starts with the first avatar's id.
    var avatar by remember { mutableStateOf(existing?.avatar ?: AVATARS.first().id) }
    var kids by remember { mutableStateOf(existing?.isKids == true) }
    // Keep leaves the PIN as it is. Set and Remove reach the model only when Save runs, and an
    // unsaved stage is discarded on Cancel.
    var pin by remember { mutableStateOf<PinChange>(PinChange.Keep) }
    var step by remember { mutableStateOf<EditorStep>(EditorStep.Form) }
    var error by remember { mutableStateOf<String?>(null) }
    // This rises by one after each failed model call and is passed to every pad as resetKey.
    var attempt by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val nameRequester = remember { FocusRequester() }
    // Follows the staged change rather than the stored profile. For example, if the profile has a
    // PIN and Remove PIN is pressed, this is false: the button then reads "Set PIN" and Remove PIN
    // disappears.
    val hasPin = when (pin) {
        is PinChange.Set -> true
        PinChange.Remove -> false
        PinChange.Keep -> existing?.hasPin == true
    }

    // One coroutine per call on the composable's scope. currentPin is null when no PIN was asked
    // for.
    fun run(action: PendingAction, currentPin: String?) {
        scope.launch {
            val result = when {
                // REMOVE comes only from the Delete button, which is shown only for an existing
                // profile, so the !! holds.
                action == PendingAction.REMOVE -> model.delete(existing!!.id, currentPin)
                // Create sends a PIN only when one is staged as Set; Keep and Remove both send
                // null.
                existing == null -> model.create(name, avatar, kids, (pin as? PinChange.Set)?.pin)
                else -> model.update(existing.id, name, avatar, kids, pin, currentPin)
            }
            when (result) {
                // Success leaves the editor; the staged state is not reset here.
                ProfileResult.Ok -> onDone()
                is ProfileResult.Failed -> {
                    error = result.message
                    // The new attempt value reaches the current pad as resetKey.
                    attempt++
                    // A wrong or locked PIN keeps the pad up; any other refusal shows on the form.
                    if (result.code != ProfileException.Code.WRONG_PIN && result.code != ProfileException.Code.LOCKED) {
                        // A refusal other than a wrong or locked PIN leaves the pad and shows its
                        // message on the form.
                        step = EditorStep.Form
                    }
                }
            }
        }
    }

    // Clears the old error first. A blank name blocks only Save, not Delete. The PIN prompt
    // follows the stored profile's hasPin, not the staged change, so saving a staged Remove still
    // asks for the current PIN.
    fun submit(action: PendingAction) {
        error = null
        when {
            action == PendingAction.SAVE && name.isBlank() -> error = "Enter a name."
            // The pad remembers the action, so completing it runs that same action with the digits
            // that were entered.
            existing?.hasPin == true -> step = EditorStep.CurrentPin(action)
            else -> run(action, null)
        }
    }

    // Cancelling any pad returns to the form and keeps the staged name, avatar, kids flag and PIN
    // change.
    fun backToForm() {
        error = null
        step = EditorStep.Form
    }

    // current captures step once, so the branches can read current.then and current.first from the
    // smart-cast value.
    when (val current = step) {
        is EditorStep.CurrentPin -> PinPad(
            title = "Enter the current PIN for ${existing?.name}",
            error = error,
            resetKey = attempt,
            onComplete = { run(current.then, it) },
            onCancel = ::backToForm,
        )
        // The error is passed on, so after a mismatch in ConfirmPin the message shows on this pad.
        EditorStep.NewPin -> PinPad(
            title = "Choose a 4-digit PIN",
            error = error,
            resetKey = attempt,
            onComplete = {
                error = null
                step = EditorStep.ConfirmPin(it)
            },
            onCancel = ::backToForm,
        )
        is EditorStep.ConfirmPin -> PinPad(
            title = "Enter the PIN again",
            error = null,
            resetKey = attempt,
            onComplete = {
                if (it == current.first) {
                    // A match only stages the new PIN and returns to the form; nothing is saved
                    // until Save.
                    pin = PinChange.Set(it)
                    step = EditorStep.Form
                } else {
                    // On a mismatch, both entries start over from the new-PIN pad, which shows
                    // this message.
                    error = "The PINs didn't match. Try again."
                    step = EditorStep.NewPin
                }
            },
            onCancel = ::backToForm,
        )
        // The form is composed anew each time it returns from a pad.
        EditorStep.Form -> Column(Modifier.widthIn(max = 640.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Runs each time the form enters composition, so focus goes back to the name field
            // after any pad. runCatching lets the form show even if the field cannot take focus.
            LaunchedEffect(Unit) { runCatching { nameRequester.requestFocus() } }
            Text(if (existing == null) "Add profile" else "Edit profile", color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(20.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(20) },
                modifier = Modifier.fillMaxWidth().focusRequester(nameRequester),
                label = { Text("Name") },
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only the avatar whose id matches the chosen one gets the ArcAccent container;
                // the others stay transparent.
                AVATARS.forEach { option ->
                    TvFocusSurface(
                        onClick = { avatar = option.id },
                        shape = RoundedCornerShape(14.dp),
                        containerColor = if (option.id == avatar) ArcAccent else Color.Transparent,
                    ) { ProfileAvatarTile(avatarId = option.id, size = 64.dp, modifier = Modifier.padding(4.dp)) }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The button flips the kids flag locally; the change reaches the model only on
                // Save.
                MangoButton(
                    text = if (kids) "Kids Profile: On" else "Kids Profile: Off",
                    icon = Icons.Default.ChildCare,
                    onClick = { kids = !kids },
                )
                HSpace(12.dp)
                MangoButton(
                    text = if (hasPin) "Change PIN" else "Set PIN",
                    icon = Icons.Default.Lock,
                    onClick = {
                        error = null
                        step = EditorStep.NewPin
                    },
                )
                if (hasPin) {
                    HSpace(12.dp)
                    // This only stages Remove; no call is made until Save.
                    MangoButton(text = "Remove PIN", icon = Icons.Default.LockOpen, onClick = { pin = PinChange.Remove })
                }
            }
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = ErrorCoral, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(24.dp))
            Row {
                // Save goes through submit, which checks the name and may ask for the current PIN
                // first.
                MangoButton(text = "Save", icon = Icons.Default.Check, onClick = { submit(PendingAction.SAVE) }, style = MangoButtonStyle.FILLED)
                HSpace(12.dp)
                // Cancel calls onDone directly and discards every unsaved change.
                MangoButton(text = "Cancel", icon = Icons.Default.Close, onClick = onDone)
                // Delete is hidden for new profiles and for the default profile.
                if (existing != null && !existing.isDefault) {
                    HSpace(12.dp)
                    MangoButton(text = "Delete Profile", icon = Icons.Default.Delete, onClick = { submit(PendingAction.REMOVE) })
                }
            }
        }
    }
}
