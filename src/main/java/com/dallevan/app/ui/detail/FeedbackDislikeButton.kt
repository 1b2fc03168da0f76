/*
 * Draws the hero's dislike button: the thumb-down is filled only while feedback is DISLIKE, and
 * every click sends Feedback.DISLIKE to onFeedback whatever the current or locked state.
 */
package com.dallevan.app.ui.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.ui.components.HeroIconButton

@Composable
internal fun FeedbackDislikeButton(
    feedback: Feedback?,
    feedbackLocked: Boolean,
    onFeedback: (Feedback) -> Unit,
    navUpFocusRequester: FocusRequester?,
    compact: Boolean,
) {
    HeroIconButton(
        icon = if (feedback == Feedback.DISLIKE) Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown,
        contentDescription = when {
            // Checked first, so a locked button shows the Plus label even when DISLIKE is set; the
            // lock changes only this text.
            feedbackLocked -> "Not for me (Plus)"
            feedback == Feedback.DISLIKE -> "Remove Not for me"
            else -> "Not for me"
        },
        onClick = { onFeedback(Feedback.DISLIKE) },
        upFocusRequester = navUpFocusRequester,
        compact = compact,
    )
}
