/*
 * Adds a single list item holding the hero section and connects its callbacks to navigation, list
 * scrolling and two pieces of shared state. Clicking hero content leads to a sources route only
 * when the content has a provider id. Content with no provider id does nothing. The hero-region
 * flag is set to true when the hero asks to scroll back and cleared when the hero reports the
 * region was lost.
 */
package com.dallevan.app.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color

import com.dallevan.app.data.model.Content
import com.dallevan.app.navigation.MangoRoutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hero banner item of the home list.
 *
 * The hero wash is drawn behind the whole list by HomeScreen, from the colour this item hands
 * to [washTarget].
 */
internal fun LazyListScope.HomeHeroItem(
    success: HomeUiState.Success,
    playFocusRequester: FocusRequester,
    onNavigate: (String) -> Unit,
    onToggleMyList: (Content) -> Unit,
    findTrailer: suspend (Content) -> String?,
    homeNavFocusRequester: FocusRequester,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    savedIds: Set<String>,
    heroRegionFocused: MutableState<Boolean>,
    washTarget: MutableState<Color?>,
) {
    item {
        // The content and My List callbacks come from the caller. Navigation goes through the
        // single onNavigate string route.
        HeroSection(
            heroItems = success.heroItems,
            playFocusRequester = playFocusRequester,
            onContentClick = { content ->
                content.providerId?.let { providerId ->
                    onNavigate(MangoRoutes.sources(providerId, content.type, content.id))
                }
            },
            onToggleMyList = onToggleMyList,
            onOpenContent = onNavigate::navigateToContent,
            findTrailer = findTrailer,
            homeNavFocusRequester = homeNavFocusRequester,
            onScrollToHero = {
                heroRegionFocused.value = true
                coroutineScope.launch {
                    // onScrollToHero is not a suspend lambda, so the scroll runs in a coroutine in
                    // the caller's scope. The flag is already set before it starts.
                    scrollToTopAndFocus(listState, homeNavFocusRequester)
                }
            },
            onHeroRegionLost = { heroRegionFocused.value = false },
            savedIds = savedIds,
            onWashTargetChange = { washTarget.value = it },
        )
    }
}
