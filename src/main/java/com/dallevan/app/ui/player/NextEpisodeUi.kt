/*
 * Offers the next episode to the player in two ways: a small button with a one-line label, and a
 * card that runs a countdown before starting that episode. Both show the same "S E • title" label
 * built from the NextEpisode fields. In the card, the counter state and the countdown coroutine
 * are both keyed on next, so they restart together when a different episode is supplied. Moving on
 * is left to the caller through onGo, and dismissing the card is left to the caller through
 * onCancel.
 */
package com.dallevan.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.theme.mangoBackgroundElevated
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

import kotlinx.coroutines.delay

/**
 * "Up next" UI for the player: a compact "Next episode" offer and a timed card that counts down
 * [UP_NEXT_SECONDS] seconds and then calls `onGo` once, unless it is cancelled or disposed first.
 */
const val UP_NEXT_SECONDS = 5

/**
 * The caller owns focusRequester and decides when to request it, since this composable never
 * requests focus itself.
 */
@Composable
fun NextEpisodeOffer(
    next: NextEpisode,
    onGo: () -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Bottom-right, right-aligned column.
    Column(
        modifier = modifier.padding(end = 40.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.End,
    ) {
        MangoButton(
            text = "Next episode",
            icon = Icons.Filled.SkipNext,
            onClick = onGo,
            style = MangoButtonStyle.LIGHT,
            focusRequester = focusRequester,
        )
        // The label is limited to one ellipsized line so a long title cannot widen the column;
        // season 2, episode 5, title "Pilot" renders as "S2 E5 • Pilot".
        Text(
            text = "S${next.season} E${next.episode} \u2022 ${next.title}",
            color = textSecondary,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The card keeps no dismissed flag, so the countdown stops only when onCancel removes the card
 * from composition or next changes, which cancels the effect.
 */
@Composable
fun UpNextCard(
    next: NextEpisode,
    onGo: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember(next) resets the countdown when the next episode changes.
    val remaining = remember(next) { mutableIntStateOf(UP_NEXT_SECONDS) }
    // This FocusRequester is not keyed on next, so the same instance stays attached to the Play
    // now button across episode changes.
    val playNowFr = remember { FocusRequester() }
    // Counts down once per second and plays the next episode when it reaches zero.
    LaunchedEffect(next) {
        // Focus "Play now" first; ignore failures if it is not attached yet.
        runCatching { playNowFr.requestFocus() }
        // The check comes before each delay, so starting from 5 the label shows 5, 4, 3, 2, 1, 0
        // and onGo runs about five seconds later; a start value of 0 would call onGo at once.
        while (remaining.intValue > 0) {
            delay(1_000)
            // Writing the state recomposes the "Up next in" text with the new count.
            remaining.intValue = remaining.intValue - 1
        }
        // The call sits in the effect's coroutine, so it is skipped if the card leaves composition
        // or next changes during a delay.
        onGo()
    }
    // The full-size Box pins the card to the bottom-end corner, whatever size the passed modifier
    // gives.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
        // Modifier order matters here: the outer padding offsets the card from the screen edge,
        // clip and background draw the rounded panel, and the inner padding spaces the content
        // inside it.
        Column(
            modifier = Modifier
                .padding(end = 40.dp, bottom = 56.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(mangoBackgroundElevated.copy(alpha = 0.96f))
                .padding(horizontal = 24.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Up next in " + remaining.intValue,
                color = textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = "S${next.season} E${next.episode} \u2022 ${next.title}",
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MangoButton(
                    text = "Play now",
                    icon = Icons.Filled.SkipNext,
                    onClick = onGo,
                    style = MangoButtonStyle.LIGHT,
                    focusRequester = playNowFr,
                    compact = true,
                )
                // Cancel gets no focus requester here.
                MangoButton(text = "Cancel", icon = Icons.Filled.ArrowBack, onClick = onCancel, compact = true)
            }
        }
    }
}
