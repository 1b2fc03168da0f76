/*
 * Packages everything needed to build the recommendations list into one object that can be called
 * with a LazyListScope. Each call passes all stored values unchanged, along with the given scope,
 * to buildRecommendationsList, and nothing is computed here. The liked and disliked lists travel
 * next to the likedEntries and dislikedEntries lists as separate values. The tab and selectedState
 * values are MutableState holders, so they are not frozen snapshots.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.dallevan.app.data.feedback.FeedbackEntry
import com.dallevan.app.data.recommend.RecommendationSummary

internal class RecommendationsLazyListBuilder(
    private val summary: RecommendationSummary,
    private val contentFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val tab: MutableState<RatingTab>,
    private val liked: List<Map.Entry<String, FeedbackEntry>>,
    private val disliked: List<Map.Entry<String, FeedbackEntry>>,
    private val onRemove: (String, FeedbackEntry) -> Unit,
    private val index: Int,
    private val selectedState: MutableState<RecommendationItem?>,
    private val onSelected: (RecommendationItem?) -> Unit,
    private val likedEntries: List<MutableMap.MutableEntry<String, FeedbackEntry>>,
    private val dislikedEntries: List<MutableMap.MutableEntry<String, FeedbackEntry>>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The scope is the only input that varies per call, since every other argument was fixed
        // when this builder was constructed.
        buildRecommendationsList(
            summary = summary,
            contentFocusRequester = contentFocusRequester,
            sidebarFocusRequester = sidebarFocusRequester,
            tab = tab,
            liked = liked,
            disliked = disliked,
            onRemove = onRemove,
            index = index,
            selectedState = selectedState,
            onSelected = onSelected,
            likedEntries = likedEntries,
            dislikedEntries = dislikedEntries,
            scope = scope,
        )
    }
}
