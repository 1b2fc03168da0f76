/*
 * Draws the row of two pills that switch the rated list between the liked tab and the not-for-me
 * tab. Each pill's label shows its count from the summary, for example "Liked (3)". A pill is
 * marked selected when it matches the current tab, and clicking it writes its tab into the shared
 * state. Only the liked pill receives focus requesters.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.dallevan.app.data.recommend.RecommendationSummary

internal class RecommendationsPanelRow(
    private val summary: RecommendationSummary,
    private val contentFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val tab: MutableState<RatingTab>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Pills are spaced 10 dp apart and aligned by their top edges.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Reading tab.value here makes the row recompose when the tab changes, so the selected
            // flag stays current.
            RecsPill(
                "Liked (${summary.likes})",
                tab.value == RatingTab.LIKED,
                remember { { tab.value = RatingTab.LIKED } },
                contentFocusRequester,
                sidebarFocusRequester,
            )
            RecsPill(
                "Not for me (${summary.dislikes})",
                tab.value == RatingTab.NOT_FOR_ME,
                remember { { tab.value = RatingTab.NOT_FOR_ME } },
                null,
                null,
            )
        }
    }
}
