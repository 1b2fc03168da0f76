package com.dallevan.app.ui.player

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import com.dallevan.app.data.audio.UiSoundPlayer

/** D-pad side seeks never fly past the end or start of the current movie. */
private fun clampedSeekTarget(player: ExoPlayer, targetMs: Long): Long {
    val duration = player.duration
    // A duration of zero or less means the length is not known yet, so only the start bound
    // applies.
    return if (duration > 0L) targetMs.coerceIn(0L, duration) else targetMs.coerceAtLeast(0L)
}

/**
 * One-shot seek for a focused side button: jump `deltaMs`, never past the
 * end or start, and show the seek pill text for the jump.
 */
private fun seekByClick(
    player: ExoPlayer,
    seekToast: MutableState<String>,
    interactionTick: MutableIntState,
    deltaMs: Long,
) {
    player.seekTo(clampedSeekTarget(player, player.currentPosition + deltaMs))
    seekToast.value = seekPillText(deltaMs)
    bumpInteraction(interactionTick)
}

/**
 * Hold-to-seek: a fresh press anchors at the current position and previews a single 10s
 * step; while the key is held, each repeat at least 250ms after the last one adds another
 * 10s step, clamped to the media. The player only seeks in [commitHoldSeek].
 */
private fun beginOrContinueHoldSeek(
    player: ExoPlayer,
    seekHoldAnchorMs: MutableState<Long?>,
    seekHoldOffsetMs: MutableState<Long>,
    seekHoldLastTickAt: MutableState<Long>,
    seekToast: MutableState<String>,
    interactionTick: MutableIntState,
    direction: Int,
    isFreshPress: Boolean,
) {
    val now = SystemClock.uptimeMillis()
    val anchor = seekHoldAnchorMs.value
    // A repeat with no anchor, as after a commit, starts over like a fresh press.
    if (!isFreshPress && anchor != null) {
        // Repeats arriving under 250ms apart only refresh the pill, so the key-repeat rate can't
        // speed up the seek.
        if (now - seekHoldLastTickAt.value >= 250L) {
            seekHoldLastTickAt.value = now
            // Offset is kept relative to the anchor and clamped, so holding past the end stops
            // growing. Example: anchor 50s, duration 55s, a forward repeat gives 55s − 50s = 5s.
            seekHoldOffsetMs.value =
                clampedSeekTarget(player, anchor + seekHoldOffsetMs.value + direction * 10_000L) - anchor
        }
    } else {
        // Fresh press: anchor at the current position and preview a single step.
        seekHoldAnchorMs.value = player.currentPosition
        // The first step is not clamped here. The commit clamps it.
        seekHoldOffsetMs.value = direction * 10_000L
        seekHoldLastTickAt.value = now
    }
    seekToast.value = seekPillText(seekHoldOffsetMs.value)
    bumpInteraction(interactionTick)
}

/** Commit the accumulated hold-seek to the player once, then clear hold state. */
private fun commitHoldSeek(
    player: ExoPlayer,
    seekHoldAnchorMs: MutableState<Long?>,
    seekHoldOffsetMs: MutableState<Long>,
) {
    val anchor = seekHoldAnchorMs.value
    if (anchor != null) {
        player.seekTo(clampedSeekTarget(player, anchor + seekHoldOffsetMs.value))
        // Clearing the anchor makes the next key event a fresh press.
        seekHoldAnchorMs.value = null
        seekHoldOffsetMs.value = 0L
    }
}

/** Stores the passthrough choice and re-prepares the current item so the new audio output takes effect. */
private fun onAudioPassthroughToggled(
    context: Context,
    audioOutputSettings: AudioOutputSettings,
    player: ExoPlayer,
    passthroughEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    passthroughEnabled.value = enabled
    DevicePlayerPrefs.setAudioPassthrough(context, enabled)
    // This is set before prepare below, so the re-prepared item uses the new output.
    audioOutputSettings.passthrough = enabled
    val currentItem = player.currentMediaItem
    if (currentItem != null) {
        // Read position and play state before setMediaItem replaces the item and resets them.
        val position = player.currentPosition
        val playWhenReady = player.playWhenReady
        player.setMediaItem(currentItem, position)
        player.prepare()
        player.playWhenReady = playWhenReady
    }
}

/** Closes the top overlay; once none are left, focus returns to the player chrome. */
private fun onOverlayDismissed(
    overlays: MutableState<List<PlayerOverlay>>,
    interactionTick: MutableIntState,
    focusAlternateTarget: MutableState<Boolean>,
    alternateFocusRequester: FocusRequester,
    lastFocusedControl: MutableState<FocusRequester>,
    fallbackFocusRequester: FocusRequester,
) {
    popOverlay(overlays, interactionTick)
    // Focus moves only when the last overlay closes. Otherwise the next overlay keeps it.
    if (overlays.value.isEmpty()) {
        if (focusAlternateTarget.value) {
            // requestFocus can throw if the requester is not attached, so a failure here is
            // ignored.
            runCatching { alternateFocusRequester.requestFocus() }
        } else {
            focusLastControl(lastFocusedControl, fallbackFocusRequester)
        }
    }
}

/** Back closes the top overlay first, then clears the flag, and only then leaves the player. */
private fun onBackPressed(
    uiSoundPlayer: UiSoundPlayer?,
    onBack: () -> Unit,
    overlays: MutableState<List<PlayerOverlay>>,
    interactionTick: MutableIntState,
    lastFocusedControl: MutableState<FocusRequester>,
    fallbackFocusRequester: FocusRequester,
    headerVisible: MutableState<Boolean>,
) {
    uiSoundPlayer?.playBack()
    if (overlays.value.isNotEmpty()) {
        popOverlay(overlays, interactionTick)
        if (overlays.value.isEmpty()) {
            focusLastControl(lastFocusedControl, fallbackFocusRequester)
        }
    } else if (headerVisible.value) {
        // Hiding the header takes its own Back press before leaving.
        headerVisible.value = false
    } else {
        onBack()
    }
}
