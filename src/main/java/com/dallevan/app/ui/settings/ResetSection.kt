/*
 * Adds one lazy-list item with a reset heading, the count of rated titles and a two-step reset
 * control. A confirming flag, owned by the caller, switches between a single reset pill and a
 * Yes/Cancel pair. Confirming calls onReset with the liked and disliked lists joined, then lowers
 * the flag. The sidebar focus requester goes to the read block and to whichever pill is shown
 * first.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.dallevan.app.data.feedback.FeedbackEntry
import com.dallevan.app.ui.theme.textPrimary

/**
 * total is shown and gates the reset pill exactly as passed in; it is not computed from liked and
 * disliked here.
 */
internal fun LazyListScope.ResetSection(
    sidebarFocusRequester: FocusRequester,
    total: Int,
    confirming: MutableState<Boolean>,
    onReset: (List<Map.Entry<String, FeedbackEntry>>) -> Unit,
    liked: List<Map.Entry<String, FeedbackEntry>>,
    disliked: List<Map.Entry<String, FeedbackEntry>>,
) {
    item {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Reset preferences",
                style = MaterialTheme.typography.titleMedium,
                color = textPrimary,
            )
            ReadBlock(sidebarFocusRequester) {
                Text(
                    text = "$total rated titles",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Reading confirming.value during composition means any change to the flag recomposes
            // this item and swaps the controls.
            if (confirming.value) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // onReset gets liked followed by disliked, so 3 liked and 2 disliked give a
                    // 5-entry list; the flag drops back to false after onReset returns.
                    RecsPill(
                        label = "Yes, reset",
                        selected = false,
                        onClick = {
                            onReset(liked + disliked)
                            confirming.value = false
                        },
                        firstFocusRequester = sidebarFocusRequester,
                    )
                    // Cancel only closes the confirm row; no feedback is cleared.
                    RecsPill(
                        label = "Cancel",
                        selected = false,
                        onClick = { confirming.value = false },
                    )
                }
            } else {
                // The reset button is only offered when there is something to reset
                if (total > 0) {
                    // Tapping this pill only raises the flag, and the reset itself waits for the
                    // Yes pill.
                    RecsPill(
                        label = "Reset preferences",
                        selected = false,
                        onClick = { confirming.value = true },
                        firstFocusRequester = sidebarFocusRequester,
                    )
                }
            }
        }
    }
}
