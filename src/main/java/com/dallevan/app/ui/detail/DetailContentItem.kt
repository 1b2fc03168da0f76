package com.dallevan.app.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.history.EpisodeStatus
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.ui.theme.MangoDimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hero item at the top of the detail list.
 */
internal class DetailContentItem(
    private val content: Content,
    private val hasPlus: Boolean,
    private val onFeedback: (Feedback) -> Unit,
    private val plusAskEligible: Boolean,
    private val playFocusRequester: FocusRequester,
    private val lastStreamIdFor: (seasonNumber: Int, episodeNumber: Int) -> String?,
    private val onNavigate: (String) -> Unit,
    private val onToggleWatched: () -> Unit,
    private val onToggleMyList: () -> Unit,
    private val navFocusRequester: FocusRequester,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val isInMyList: Boolean,
    private val onTrailer: () -> Unit,
    private val trailerReady: Boolean,
    private val feedback: Feedback?,
    private val releaseDateState: ReleaseDateState,
    private val compact: Boolean,
    private val resumeEntry: ContinueWatchingEntry?,
    private val episodeStatuses: Map<String, EpisodeStatus>,
    private val showPlusAsk: MutableState<Boolean>,
    private val heroRegionFocused: MutableState<Boolean>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val watched = content.watched
        // Feedback is delivered only with Plus. An eligible user without Plus gets the Plus prompt
        // instead. Anyone else gets null, leaving feedback with no handler.
        val realOnFeedback: ((Feedback) -> Unit)? =
            when {
                hasPlus -> onFeedback
                plusAskEligible ->
                    remember {
                        { _: Feedback ->
                            showPlusAsk.value = true
                        }
                    }

                else -> null
            }
        // This uses the same condition as the plusAskEligible branch above, so the prompt flag and
        // the prompt-opening handler always agree.
        val showPlusAskFlag = !hasPlus && plusAskEligible
        val contentTypeId = content.type
        // Only a TV show with at least one season gets the nav bar height plus 4 dp. A movie, or a
        // show with an empty season list, gets 0 dp.
        val heroHeight =
            if (contentTypeId == ContentType.TV_SHOW && content.seasons.isNotEmpty()) {
                MangoDimens.navBarHeight + 4.dp
            } else {
                0.dp
            }
        // Playback handler; remembered so it stays stable across recompositions.
        val onPlaybackRemember =
            remember(content, lastStreamIdFor, onNavigate) {
                { episode: Episode? ->
                    val providerIdLocal = content.providerId
                    // Without a provider id the playback callback does nothing. A null episode
                    // passes null season and episode numbers.
                    if (providerIdLocal != null) {
                        navigateToPlayback(
                            lastStreamIdFor = lastStreamIdFor,
                            content = content,
                            onNavigate = onNavigate,
                            providerId = providerIdLocal,
                            seasonNumber = episode?.seasonNumber,
                            episodeNumber = episode?.episodeNumber,
                        )
                    }
                }
            }
        // A remembered no-op, so the reaction callback is the same instance across recompositions.
        val onReactionStable: () -> Unit = remember { {} }
        val onHeroFocusStable: () -> Unit =
            remember(coroutineScope, listState) {
                {
                    // The hero is marked focused before the scroll starts, so
                    // scrollHeroIntoViewOnFocus keeps pinning the list to the top.
                    heroRegionFocused.value = true
                    coroutineScope.launch {
                        listState.scrollToItem(0, 0)
                        // Focus moves to the nav requester only after the scroll finishes. A
                        // failing request is ignored.
                        runCatching { navFocusRequester.requestFocus() }
                    }
                }
            }
        val onHeroBlurStable: () -> Unit = remember { { heroRegionFocused.value = false } }
        DetailHeroSection(
            content = content,
            playFocusRequester = playFocusRequester,
            onPlayEpisode = onPlaybackRemember,
            onToggleWatched = onToggleWatched,
            onToggleMyList = onToggleMyList,
            onReaction = onReactionStable,
            navFocusRequester = navFocusRequester,
            onHeroFocus = onHeroFocusStable,
            onHeroBlur = onHeroBlurStable,
            isInMyList = isInMyList,
            watched = watched,
            onTrailer = onTrailer,
            trailerReady = trailerReady,
            feedback = feedback,
            onFeedback = realOnFeedback,
            showPlusAsk = showPlusAskFlag,
            releaseDateState = releaseDateState,
            compact = compact,
            heroHeight = heroHeight,
            resumeEntry = resumeEntry,
            episodeStatuses = episodeStatuses,
        )
    }
}
