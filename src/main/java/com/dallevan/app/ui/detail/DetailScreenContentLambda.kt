/*
 * Stores every argument of detailScreenContent in an object that can be called with only a
 * Composer and an Int. Each invocation repeats the call with the stored values, so only the
 * composer and the flags differ between calls.
 */
package com.dallevan.app.ui.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.history.EpisodeStatus
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.recommend.Feedback

/**
 * items is typed List<*>, so its element type is not checked here. changed, changed1 and changed2
 * are stored as given and forwarded unchanged on every call.
 */
class DetailScreenContentLambda(
    val content: Content,
    val items: List<*>,
    val onFeedback: (Feedback) -> Unit,
    val hasPlus: Boolean,
    val onToggleWatched: () -> Unit,
    val onToggleMyList: () -> Unit,
    val feedback: Feedback,
    val plusAskEligible: Boolean,
    val isInMyList: Boolean,
    val onNavigate: (String) -> Unit,
    val resumeEntry: ContinueWatchingEntry?,
    val episodeStatuses: Map<String, EpisodeStatus>,
    val lastStreamIdFor: (Int, Int) -> String?,
    val onSeasonSelected: (Int, NavigationTarget) -> Unit,
    val onEpisodeSelected: (Int, Int) -> Unit,
    val onTrailer: () -> Unit,
    val trailerReady: Boolean,
    val releaseDateState: ReleaseDateState,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The flags argument is passed on as defaultsChanged. All other values come from the
     * constructor, so two invocations with the same composer and flags make the same call.
     */
    override fun invoke(composer: Composer, flags: Int) {
        detailScreenContent(
            content = content,
            items = items,
            onFeedback = onFeedback,
            hasPlus = hasPlus,
            onToggleWatched = onToggleWatched,
            onToggleMyList = onToggleMyList,
            feedback = feedback,
            plusAskEligible = plusAskEligible,
            isInMyList = isInMyList,
            onNavigate = onNavigate,
            resumeEntry = resumeEntry,
            episodeStatuses = episodeStatuses,
            lastStreamIdFor = lastStreamIdFor,
            onSeasonSelected = onSeasonSelected,
            onEpisodeSelected = onEpisodeSelected,
            onTrailer = onTrailer,
            trailerReady = trailerReady,
            releaseDateState = releaseDateState,
            modifier = modifier,
            changed = changed,
            changed1 = changed1,
            changed2 = changed2,
            composer = composer,
            defaultsChanged = flags,
        )
    }
}
