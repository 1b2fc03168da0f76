package com.dallevan.app.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.auth.GuestGate
import com.dallevan.app.data.feedback.FeedbackRepository
import com.dallevan.app.data.feedback.FeedbackTarget
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.plus.PlusRepository
import com.dallevan.app.data.profile.ActiveProfile
import com.dallevan.app.data.provider.MyListRepository
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.ui.plus.PICKED_ASK
import com.dallevan.app.ui.plus.PlusAskDialog
import com.dallevan.app.ui.settings.PendingSettingsTab
import com.dallevan.app.data.recommend.PickedStateRepository
import com.dallevan.app.data.sync.ContinueWatchingSyncRepository
import com.dallevan.app.ui.theme.MangoBackgroundElevated
import com.dallevan.app.ui.theme.TextPrimary
import kotlinx.coroutines.launch

/**
 * The long-press menu of the card in [state], drawn over every screen while a card is targeted:
 * play, my list, removal from Continue Watching, like / not for me, and dismissing a pick. Its
 * actions take focus only once the card has handed back its requester (the long press was
 * released). Closing it returns focus to that card, or to the screen's fallbackFocus when the
 * card is gone.
 *
 * Like and not for me act only with Plus. A viewer the Plus ask is for (signed in, paywall on, no
 * Plus, not a kids profile) sees them marked PLUS and is shown the Plus ask; anyone else doesn't
 * see them.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CardActionsMenuOverlay(
    state: CardActionsMenuState,
    myList: MyListRepository,
    continueWatchingSync: ContinueWatchingSyncRepository,
    gate: GuestGate,
    feedbackRepo: FeedbackRepository,
    plusRepo: PlusRepository,
    pickedReminders: PickedStateRepository,
    onOpenRoute: (String) -> Unit,
    resolvePlayRoute: (Content) -> String,
) {
    // Outlives each menu, so writes started by an action finish after the menu has closed.
    val scope = rememberCoroutineScope()
    LaunchedEffect(state.restoreTick) {
        if (state.restoreTick == 0) return@LaunchedEffect
        val origin = state.restoreRequester
        // requestFocus throws once the card has left composition (removed from its row).
        if (origin == null || runCatching { origin.requestFocus() }.isFailure) state.fallbackFocus?.invoke()
    }
    // The Plus ask outlives the menu it was opened from.
    var askPlus by remember { mutableStateOf(false) }
    if (askPlus) {
        PlusAskDialog(PICKED_ASK, onClose = { askPlus = false }, onGo = {
            askPlus = false
            PendingSettingsTab.openPlus()
            onOpenRoute("settings")
        })
    }
    val content = state.target ?: return

    val saved by myList.items.collectAsState(emptyList())
    val feedbacks by feedbackRepo.entries.collectAsState()
    val plus by plusRepo.status.collectAsState()
    val guest by gate.isGuest.collectAsState()
    val kids by ActiveProfile.kids.collectAsState()
    val firstAction = remember { FocusRequester() }
    LaunchedEffect(state.canFocusActions) {
        if (state.canFocusActions) runCatching { firstAction.requestFocus() }
    }
    BackHandler { state.dismiss() }

    // Closes the menu, then runs [block]; the card keeps focus unless [restore] is false.
    fun act(restore: Boolean = true, block: suspend () -> Unit) {
        state.dismiss(restore)
        scope.launch { block() }
    }

    val inList = saved.any { it.id == content.storageId }
    val feedback = feedbacks[content.id]?.feedback
    val plusAskEligible = !guest && plus.paywall && !plus.active && !kids
    val target = FeedbackTarget(content.id, content.title, content.providerId, content.type, content.posterUrl)
    fun rate(value: Feedback) = if (plus.active) {
        act { feedbackRepo.set(target, value.takeIf { feedback != value }) }
    } else {
        act { askPlus = true }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center,
    ) {
        // D-pad moves stay inside the menu while it is open.
        Column(
            modifier = Modifier
                .width(380.dp)
                .background(MangoBackgroundElevated, RoundedCornerShape(16.dp))
                .padding(20.dp)
                .focusProperties { exit = { FocusRequester.Cancel } }
                .focusGroup(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(content.title, color = TextPrimary, style = MaterialTheme.typography.titleLarge, maxLines = 2)
            MenuAction("Play", Icons.Filled.PlayArrow, state.canFocusActions, focusRequester = firstAction) {
                act(restore = false) { onOpenRoute(resolvePlayRoute(content)) }
            }
            MenuAction(
                if (inList) "Remove from My List" else "Add to My List",
                if (inList) Icons.Filled.Check else Icons.Filled.Add,
                state.canFocusActions,
            ) { act { myList.toggle(content) } }
            if (content.watchProgress != null) {
                MenuAction("Remove from Continue Watching", Icons.Filled.Close, state.canFocusActions) {
                    act { continueWatchingSync.remove(content) }
                }
            }
            if (plus.active || plusAskEligible) {
                val locked = !plus.active
                MenuAction(
                    if (feedback == Feedback.LIKE) "Remove like" else "Like",
                    Icons.Filled.ThumbUp, state.canFocusActions, locked,
                ) { rate(Feedback.LIKE) }
                MenuAction(
                    if (feedback == Feedback.DISLIKE) "Remove Not for me" else "Not for me",
                    Icons.Filled.ThumbDown, state.canFocusActions, locked,
                ) { rate(Feedback.DISLIKE) }
            }
            // Only picked-for-you titles carry a reason.
            if (content.recommendReason != null) {
                MenuAction("Not interested", Icons.Filled.VisibilityOff, state.canFocusActions) {
                    act { pickedReminders.dismiss(content.id) }
                }
            }
        }
    }
}

@Composable
private fun MenuAction(
    text: String,
    icon: ImageVector,
    enabled: Boolean,
    locked: Boolean = false,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    Box {
        MangoButton(
            text = text,
            icon = icon,
            onClick = onClick,
            focusRequester = focusRequester,
            enabled = enabled,
            fullWidth = true,
        )
        if (locked) PlusBadge(Modifier.align(Alignment.TopEnd))
    }
}
