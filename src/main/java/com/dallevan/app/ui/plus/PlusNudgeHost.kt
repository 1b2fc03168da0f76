package com.dallevan.app.ui.plus

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.plus.nudgeDue
import kotlinx.coroutines.delay

/** The dwell after a title closes before the recurring Plus ask is allowed to show. */
private const val AFTER_WATCH_DELAY_MS = 1_200L

/**
 * Host that delivers the recurring Plus ask. It shows the shared [PlusAskDialog]
 * when a due nudge fires.
 *
 * Sources wired here:
 *  - after-watch: the player arms a pending ask; the host delays briefly so the
 *    player can close first, then checks pacing/eligibility and shows the ask.
 *
 * [blocked] suppresses delivery while another Plus sheet is already open.
 */
@Composable
fun PlusNudgeHost(
    blocked: Boolean,
    onGo: () -> Unit,
) {
    val context = LocalContext.current
    val container =
        remember { (context.applicationContext as DalleVanApplication).container }
    val nudges = container.plusNudgeRepository
    val pending by nudges.afterWatchPending.collectAsStateWithLifecycle()
    val record by nudges.record.collectAsStateWithLifecycle()
    val eligible = rememberPlusAskEligible()
    var open by remember { mutableStateOf(false) }

    // When a watch ends, give the player a beat to finish closing, then decide.
    LaunchedEffect(pending, blocked, record, eligible) {
        if (pending) {
            Log.d(
                "PlusNudge",
                "host: pending blocked=$blocked recordRead=${record != null} eligible=$eligible",
            )
        }
        // A null record means pacing data isn't loaded yet. Because record and blocked are effect
        // keys, this reruns once it loads or the block lifts, with pending still set.
        if (!pending || blocked || record == null) return@LaunchedEffect
        // Any key change during this wait cancels it and restarts the effect, so the decision
        // always uses current values.
        delay(AFTER_WATCH_DELAY_MS)
        val due = nudgeDue(record, "after_watch", System.currentTimeMillis())
        Log.d(
            "PlusNudge",
            "host: deciding eligible=$eligible due=$due guest=${container.guestGate.isGuest.value} " +
                "paywall=${container.plusRepository.status.value.paywall} " +
                "plusActive=${container.plusRepository.status.value.active} " +
                "plan=${container.plusRepository.status.value.plan} " +
                "kids=${container.profileRepository.state.value.active?.isKids} " +
                "record=$record",
        )
        if (eligible && due) {
            // Recorded before opening so pacing counts this ask however the dialog is later
            // closed.
            nudges.markShown("after_watch")
            open = true
        }
        // Cleared whether or not the ask showed, so an ask that is ineligible or not due is
        // dropped rather than retried.
        nudges.clearAfterWatch()
    }

    if (open) {
        PlusAskDialog(
            AFTER_WATCH_ASK,
            { open = false },
            {
                open = false
                onGo()
            },
        )
    }
}
