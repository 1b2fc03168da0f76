/*
 * Builds the two items of the detail screen's lazy list: the hero at the top and the body below
 * it. Both items share heroRegionFocused with the list state. The hero clears the flag when focus
 * moves down out of it. The body's up handlers set the flag again, scroll to item 0 and then move
 * focus back to Play. Playback from the hero or from an episode goes through navigateToPlayback,
 * and only when the content has a provider id.
 */
package com.dallevan.app.ui.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.history.EpisodeStatus
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.model.Season
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.ui.components.ContentRow
import com.dallevan.app.ui.theme.MangoDimens
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hero item at the top of the detail list.
 */
@Composable
internal fun LazyItemScope.DetailHeroItem(
    content: Content,
    hasPlus: Boolean,
    onFeedback: (Feedback) -> Unit,
    plusAskEligible: Boolean,
    playFocusRequester: FocusRequester,
    lastStreamIdFor: (seasonNumber: Int, episodeNumber: Int) -> String?,
    onNavigate: (String) -> Unit,
    onToggleWatched: () -> Unit,
    onToggleMyList: () -> Unit,
    navFocusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    isInMyList: Boolean,
    onTrailer: () -> Unit,
    trailerReady: Boolean,
    feedback: Feedback?,
    releaseDateState: ReleaseDateState,
    compact: Boolean,
    resumeEntry: ContinueWatchingEntry?,
    episodeStatuses: Map<String, EpisodeStatus>,
    showPlusAsk: MutableState<Boolean>,
    heroRegionFocused: MutableState<Boolean>,
) {
    // With Plus, feedback goes to the caller's handler. Without Plus but eligible, any feedback
    // value is discarded and only showPlusAsk is set to true. Otherwise the hero gets null.
    val realOnFeedback: ((Feedback) -> Unit)? =
        when {
            // hasPlus is checked first, so eligibility doesn't matter for Plus users.
            hasPlus -> onFeedback
            // remember has no keys, so the lambda keeps writing to the showPlusAsk passed in the
            // first composition, even if a different state object is passed later.
            plusAskEligible ->
                remember {
                    { _: Feedback ->
                        showPlusAsk.value = true
                    }
                }

            else -> null
        }
    // This is true exactly when the branch above applies. For example, hasPlus=false with
    // plusAskEligible=true gives true, and hasPlus=true gives false whatever the eligibility.
    val showPlusAskFlag = !hasPlus && plusAskEligible
    // The condition matches DetailBodyItem's seasons layout. A show with at least one season is
    // offset by the nav bar height plus 4dp, the same as the body's top padding. A movie, or a
    // show with no seasons, gets 0dp.
    val heroOffset =
        if (content.type == ContentType.TV_SHOW && content.seasons.isNotEmpty()) {
            MangoDimens.navBarHeight + 4.dp
        } else {
            0.dp
        }
    // Playback handler; remembered so it stays stable across recompositions.
    val onPlay =
        remember(content, lastStreamIdFor, onNavigate) {
            { episode: Episode? ->
                val providerId = content.providerId
                // Without a provider id, Play does nothing. With a null episode, both the season
                // and episode numbers are passed as null.
                if (providerId != null) {
                    navigateToPlayback(
                        lastStreamIdFor = lastStreamIdFor,
                        content = content,
                        onNavigate = onNavigate,
                        providerId = providerId,
                        seasonNumber = episode?.seasonNumber,
                        episodeNumber = episode?.episodeNumber,
                    )
                }
            }
        }
    // A remembered no-op, so the More callback is the same instance across recompositions.
    val onMore: () -> Unit = remember { {} }
    // Keyed only on coroutineScope and listState, so heroRegionFocused and navFocusRequester are
    // captured from the composition that created the lambda. Unlike returnToHero, it focuses the
    // nav rather than Play.
    val onUpPastHero: () -> Unit =
        remember(coroutineScope, listState) {
            {
                // The flag is set before the scroll is launched, so the pin is active while the
                // list moves back to the top.
                heroRegionFocused.value = true
                coroutineScope.launch {
                    listState.scrollToItem(0, 0)
                    // scrollToItem suspends until the scroll is done, so focus moves only once the
                    // list is at the top. A failing request is ignored.
                    runCatching { navFocusRequester.requestFocus() }
                }
            }
        }
    // Clearing the flag stops scrollHeroIntoViewOnFocus from forcing the list back to item 0, so
    // the list can scroll down to the body.
    val onDownFromHero: () -> Unit = remember { { heroRegionFocused.value = false } }
    DetailHeroSection(
        content = content,
        playFocusRequester = playFocusRequester,
        onPlay = onPlay,
        onWatched = onToggleWatched,
        onWatchlist = onToggleMyList,
        onMore = onMore,
        // Up past the hero goes to the nav; down out of it releases the pin to the top.
        modifier = Modifier.onPreviewKeyEvent(DetailHeroKeyHandler(onUpPastHero, onDownFromHero)::onKeyEvent),
        navUpFocusRequester = navFocusRequester,
        isInMyList = isInMyList,
        isWatched = content.watched,
        onTrailer = onTrailer,
        trailerSelected = trailerReady,
        feedback = feedback,
        onFeedback = realOnFeedback,
        feedbackLocked = showPlusAskFlag,
        state = releaseDateState,
        compact = compact,
        heroOffset = heroOffset,
        entry = resumeEntry,
        episodeStatuses = episodeStatuses,
    )
}

/**
 * List item below the hero: seasons and cast for shows with seasons, otherwise cast next to similar titles.
 */
@Composable
internal fun LazyItemScope.DetailBodyItem(
    content: Content,
    similar: List<Content>,
    compact: Boolean,
    onNavigate: (String) -> Unit,
    startEpisode: Episode?,
    episodeStatuses: Map<String, EpisodeStatus>,
    lastStreamIdFor: (seasonNumber: Int, episodeNumber: Int) -> String?,
    onSetEpisodeWatched: (Episode, Boolean) -> Unit,
    onSetSeasonWatched: (Season, Boolean) -> Unit,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    playFocusRequester: FocusRequester,
    heroRegionFocused: MutableState<Boolean>,
) {
    // Same condition as heroOffset, so the hero offset and the body padding always switch
    // together.
    if (content.type == ContentType.TV_SHOW && content.seasons.isNotEmpty()) {
        // fillParentMaxHeight makes the column as tall as the list viewport. Whenever focus enters
        // any child, focusScroll is launched on the list state.
        Column(
            modifier = Modifier
            .fillParentMaxHeight()
            .fillMaxWidth()
            .onFocusChanged { if (it.hasFocus) coroutineScope.launch { listState.focusScroll() } }
            .padding(top = MangoDimens.navBarHeight + 4.dp)
        ) {
            // compact is always true here, whatever the caller's compact value. The first season
            // shown follows startEpisode, and is null when there is none.
            SeasonsSection(
                seasons = content.seasons,
                modifier = Modifier.fillMaxWidth(),
                onNavigateUpPastRow = { coroutineScope.returnToHero(listState, heroRegionFocused, playFocusRequester) },
                onEpisodeClick = { episode ->
                    content.providerId?.let { providerId ->
                        navigateToPlayback(content, providerId, episode.seasonNumber,
                            episode.episodeNumber, lastStreamIdFor, onNavigate)
                    }
                },
                statuses = episodeStatuses,
                initialSeasonNumber = startEpisode?.seasonNumber,
                onToggleEpisodeWatched = onSetEpisodeWatched,
                onToggleSeasonWatched = onSetSeasonWatched,
                compact = true,
            )
            // Without cast, the spacer is skipped too. No up handler is passed here, so the up
            // route in this branch runs through the seasons row.
            if (content.cast.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                CastRow(
                    cast = content.cast,
                    modifier = Modifier.fillMaxWidth(),
                    compact = true,
                )
            }
        }
    } else {
        // The cast row has weight 1 and the similar row weight 2. When both are present, similar
        // takes two thirds of the width. When similar is empty, cast fills the row alone.
        Row(
            modifier = Modifier.fillMaxWidth()
        ) {
            // In this branch the cast row is added even when the cast list is empty. Up from it
            // returns to the hero.
            CastRow(
                cast = content.cast,
                modifier = Modifier.weight(1f),
                onUpPress = {
                    coroutineScope.returnToHero(listState, heroRegionFocused, playFocusRequester)
                },
                compact = compact,
            )
            if (similar.isNotEmpty()) {
                // Compact mode uses SimilarRow. Otherwise the similar titles are wrapped in a
                // HomeSection with id "similar" and shown with the shared ContentRow.
                if (compact) {
                    SimilarRow(
                        title = "You May Also Like",
                        items = similar,
                        onClick = onNavigate,
                        modifier = Modifier.weight(2f),
                        onUpPress = {
                            coroutineScope.returnToHero(listState, heroRegionFocused, playFocusRequester)
                        },
                    )
                } else {
                    ContentRow(
                        section = HomeSection(id = "similar", title = "You May Also Like", items = similar),
                        onItemClick = NavigateToContentHandler(onNavigate),
                        modifier = Modifier.weight(2f),
                        onNavigateUpPastRow = {
                            coroutineScope.returnToHero(listState, heroRegionFocused, playFocusRequester)
                        },
                    )
                }
            }
        }
    }
}
