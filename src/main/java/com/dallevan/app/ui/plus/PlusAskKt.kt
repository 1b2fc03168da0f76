package com.dallevan.app.ui.plus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.DalleVanApplication

/** The ask surfaces and their benefit copy. */
val PICKED_ASK: PlusAsk = PlusAsk(
    headline = "Rate movies to tune your Home row.",
    subline = "Like and Not for me are part of Plus. Everything you use today stays free.",
)

val AFTER_WATCH_ASK: PlusAsk = PlusAsk(
    headline = "Enjoyed that? Get picks like it.",
    subline = "Plus chooses what to watch next from what you like. Everything you use today stays free.",
)

val STATS_ASK: PlusAsk = PlusAsk(
    headline = "See what you've been watching.",
    subline = "Your hours, streak and busiest day are part of Plus. Everything you use today stays free.",
)

val PLUS_SETTINGS_ASK: PlusAsk = PlusAsk(
    headline = "Smart source picking, and more.",
    subline = "Plus settings are part of Plus. Everything you use today stays free.",
)

val PROFILES_ASK: PlusAsk = PlusAsk(
    headline = "Give everyone their own profile.",
    subline = "Up to 5 profiles are part of Plus. Everything you use today stays free.",
)

/**
 * The shared eligibility predicate for every ask: the viewer is not a guest,
 * the paywall is on, Plus is not active, and the active profile is not a kids
 * profile.
 *
 * The ask SHOWS when this is true; per-surface trigger rules layer on top.
 */
@Composable
fun rememberPlusAskEligible(): Boolean {
    val ctx = LocalContext.current
    // Throws ClassCastException unless the application is a DalleVanApplication.
    val container = remember { (ctx.applicationContext as DalleVanApplication).container }
    val isGuest by container.guestGate.isGuest.collectAsStateWithLifecycle()
    val plan by container.plusRepository.status.collectAsStateWithLifecycle()
    val profilesState by container.profileRepository.state.collectAsStateWithLifecycle()
    // With no active profile this is false, so the ask can still show.
    val isKidsProfile = profilesState.active?.isKids == true

    // All four conditions must hold; any one failing hides every ask.
    return !isGuest && plan.paywall && !plan.active && !isKidsProfile
}

/**
 * The ask modal: the shared [PlusInviteCard] in a full-screen dimmed overlay.
 * BACK or the card's close action dismiss it.
 */
@Composable
fun PlusAskDialog(ask: PlusAsk, onClose: () -> Unit, onGo: () -> Unit) {
    // TV has no touch: claim initial focus on the card's primary control once
    // shown so the d-pad can always step in.
    val ctaFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a node; runCatching keeps the
    // dialog showing without initial focus rather than crashing.
    LaunchedEffect(Unit) { runCatching { ctaFocus.requestFocus() } }
    // Clicks outside never dismiss; only BACK or the card's close action call onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Fills the whole window because the platform default width is off; 0.85 alpha black hides
        // nearly all of the screen behind.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.85f)),
            contentAlignment = Alignment.Center,
        ) {
            // ctaFocus must reach the card's primary control, or the focus request above has
            // nothing to focus.
            PlusInviteCard(
                ask.headline,
                ask.subline,
                onGo,
                onClose,
                null,
                ctaFocus,
            )
        }
    }
}
