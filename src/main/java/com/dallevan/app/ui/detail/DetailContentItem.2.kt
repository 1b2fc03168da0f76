package com.dallevan.app.ui.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import com.dallevan.app.data.history.EpisodeStatus
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.Episode
import com.dallevan.app.data.model.HomeSection
import com.dallevan.app.data.model.Season
import com.dallevan.app.ui.components.ContentRow
import com.dallevan.app.ui.theme.MangoDimens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * List item below the hero: seasons and cast for shows with seasons, otherwise cast next to similar titles.
 */
@Composable
internal fun LazyItemScope.DetailContentItem(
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
    // Shows with no seasons fall through to the cast-and-similar layout, so an empty season list
    // never renders an empty seasons section.
    if (content.type == ContentType.TV_SHOW && content.seasons.isNotEmpty()) {
        // Fills the list's viewport height. The focus listener fires when any child gains focus,
        // so moving into seasons or cast runs focusScroll. The top padding is the nav bar height
        // plus 4dp.
        Column(
            modifier = Modifier
            .fillParentMaxHeight()
            .fillMaxWidth()
            .onFocusChanged { if (it.hasFocus) coroutineScope.launch { listState.focusScroll() } }
            .padding(top = MangoDimens.navBarHeight + 4.dp)
        ) {
            // Always compact here, whatever the compact parameter says. Selecting an episode does
            // nothing when the content has no providerId.
            SeasonsSection(
                seasons = content.seasons,
                modifier = Modifier.fillMaxWidth(),
                onUpFromFirstEpisode = { coroutineScope.returnToHero(listState, heroRegionFocused, playFocusRequester) },
                onEpisodeSelect = { episode ->
                    content.providerId?.let { providerId ->
                        navigateToPlayback(content, providerId, episode.seasonNumber,
                            episode.episodeNumber, lastStreamIdFor, onNavigate)
                    }
                },
                episodeStatuses = episodeStatuses,
                initialSeasonNumber = startEpisode?.seasonNumber,
                onToggleEpisodeWatched = onSetEpisodeWatched,
                onToggleSeasonWatched = onSetSeasonWatched,
                compact = true,
            )
            // The gap is added only together with the cast row.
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
        // Cast weighs 1 and similar titles 2, so with both present the cast gets a third of the
        // width. With no similar titles the cast row takes all of it. CastRow is drawn even when
        // the cast list is empty.
        Row(
            modifier = Modifier.fillMaxWidth()
        ) {
            CastRow(
                cast = content.cast,
                modifier = Modifier.weight(1f),
                onUpPress = {
                    coroutineScope.returnToHero(listState, heroRegionFocused, playFocusRequester)
                },
                compact = compact,
            )
            if (similar.isNotEmpty()) {
                // Both variants send an up press back to the hero, like the cast row.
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
                        onClick = onNavigate,
                        modifier = Modifier.weight(2f),
                        onUpPress = {
                            coroutineScope.returnToHero(listState, heroRegionFocused, playFocusRequester)
                        },
                    )
                }
            }
        }
    }
}
