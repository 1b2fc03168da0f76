/*
 * Draws the hero's like button: the thumb-up is filled only while feedback is LIKE, and every
 * click sends Feedback.LIKE to onFeedback, whether or not feedbackLocked is set.
 */
package com.dallevan.app.ui.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.ui.components.HeroIconButton

@Composable
internal fun FeedbackLikeButton(
    feedback: Feedback?,
    feedbackLocked: Boolean,
    onFeedback: (Feedback) -> Unit,
    navUpFocusRequester: FocusRequester?,
    compact: Boolean,
) {
    HeroIconButton(
        icon = if (feedback == Feedback.LIKE) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
        contentDescription = when {
            // Comes before the LIKE check, so a locked button keeps the Plus label even when LIKE
            // is set.
            feedbackLocked -> "Like (Plus)"
            feedback == Feedback.LIKE -> "Remove like"
            else -> "Like"
        },
        onClick = { onFeedback(Feedback.LIKE) },
        upFocusRequester = navUpFocusRequester,
        compact = compact,
    )
}
