/*
 * Shows one title's detail from DetailViewModel's flows. Nothing is drawn until the content loads,
 * and the error state shows only if loading failed. A LazyColumn holds three items, the hero, a
 * spacer and the body, with the backdrop behind it and the top nav above it. The hero and body
 * share the same list state, coroutine scope, Play requester and heroRegionFocused flag. The hero
 * also gets the nav requester and the showPlusAsk flag that opens the Plus dialog.
 */
package com.dallevan.app.ui.detail

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.dallevan.app.data.history.nextEpisodeAfterWatched
import com.dallevan.app.navigation.routeForNavLabel
import com.dallevan.app.ui.components.FullScreenErrorState
import com.dallevan.app.ui.components.rememberOpaqueImageRequest
import com.dallevan.app.ui.home.TopNavBar
import com.dallevan.app.ui.plus.PICKED_ASK
import com.dallevan.app.ui.plus.PlusAskDialog
import com.dallevan.app.ui.plus.rememberPlusAskEligible
import com.dallevan.app.ui.theme.MangoBackground

/**
 * A title's detail: the hero over its backdrop, then seasons and cast (shows) or cast and similar
 * titles, under the top nav. [onNavigate] opens routes; [onSignIn] is asked when a guest marks
 * something watched.
 */
@Composable
fun DetailScreen(
    onSignIn: () -> Unit,
    onNavigate: (String) -> Unit,
    model: DetailViewModel = viewModel(),
) {
    // The early return below happens before any other state is read, so while loading and not
    // failed the screen is blank.
    val loaded by model.content.collectAsStateWithLifecycle()
    val failed by model.failed.collectAsStateWithLifecycle()
    val content = loaded ?: run {
        // Retry calls model.load again. The screen then returns whether or not the error is shown.
        if (failed) FullScreenErrorState("Couldn't load this title.", onRetry = model::load)
        return
    }
    val similar by model.similar.collectAsStateWithLifecycle()
    val isInMyList by model.isInMyList.collectAsStateWithLifecycle()
    val feedback by model.feedback.collectAsStateWithLifecycle()
    val hasPlus by model.hasPlus.collectAsStateWithLifecycle()
    val resumeEntry by model.resumeEntry.collectAsStateWithLifecycle()
    val episodeStatuses by model.episodeStatuses.collectAsStateWithLifecycle()
    val releaseDate by model.releaseDate.collectAsStateWithLifecycle()
    val trailer by model.trailer.collectAsStateWithLifecycle()
    val isGuest by model.isGuest.collectAsStateWithLifecycle()
    val plusAskEligible = rememberPlusAskEligible()
    val context = LocalContext.current
    // For example, a 540dp-high screen is below 720, so it gets the compact layout.
    val compact = LocalConfiguration.current.screenHeightDp < COMPACT_BELOW_DP

    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val playFocusRequester = remember { FocusRequester() }
    val navFocusRequester = remember { FocusRequester() }
    // It starts true, so the nav bar starts with its scrim hidden, as it is while the hero region
    // is taken as focused.
    val heroRegionFocused = remember { mutableStateOf(true) }
    val showPlusAsk = remember { mutableStateOf(false) }
    // It is remembered here and handed to requestInitialFocus, so its value outlives that call's
    // recompositions.
    val hasRequestedInitialFocus = remember { mutableStateOf(false) }
    // It is remembered per model, so the hero and body get the same lambda instance on every
    // recomposition.
    val lastStreamIdFor = remember(model) { { s: Int, e: Int -> model.lastStreamIdFor(s, e) } }
    // The seasons open where the hero's Play would go: the resumed episode, else the next unwatched.
    val startEpisode = resumeEntry?.let { e ->
        content.seasons.firstOrNull { it.seasonNumber == e.seasonNumber }?.episodes?.firstOrNull { it.episodeNumber == e.episodeNumber }
    } ?: nextEpisodeAfterWatched(content.seasons, episodeStatuses)
    // A guest is sent to sign in instead of changing watched state; the episode and season
    // callbacks below follow the same rule.
    val onToggleWatched = { if (isGuest) onSignIn() else model.toggleWatched() }

    // listState is remembered, so this effect starts once and is not restarted by recomposition.
    LaunchedEffect(listState) { scrollHeroIntoViewOnFocus(listState, heroRegionFocused) }
    // The Unit key runs this only once, when the screen enters composition.
    LaunchedEffect(Unit) { requestInitialFocus(hasRequestedInitialFocus, playFocusRequester) }

    // Children are drawn in order: the backdrop, then the two scrims, then the list, then the nav
    // bar on top.
    Box(Modifier.fillMaxSize().background(MangoBackground)) {
        // When there is no backdrop, the poster is used, cropped to fill the whole screen.
        AsyncImage(
            model = rememberOpaqueImageRequest(content.backdropUrl ?: content.posterUrl),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Darkens the backdrop towards the bottom and the start, where the text sits.
        Box(
            Modifier.fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, MangoBackground)))
                .background(Brush.horizontalGradient(listOf(MangoBackground.copy(alpha = 0.8f), Color.Transparent))),
        )
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Fixed keys keep each of the three items' state tied to its role as the list scrolls.
            item(key = "hero") {
                DetailHeroItem(
                    content = content,
                    hasPlus = hasPlus,
                    onFeedback = model::setFeedback,
                    plusAskEligible = plusAskEligible,
                    playFocusRequester = playFocusRequester,
                    lastStreamIdFor = lastStreamIdFor,
                    onNavigate = onNavigate,
                    onToggleWatched = onToggleWatched,
                    onToggleMyList = model::toggleMyList,
                    navFocusRequester = navFocusRequester,
                    coroutineScope = coroutineScope,
                    listState = listState,
                    isInMyList = isInMyList,
                    onTrailer = {
                        // Opens the trailer on YouTube once one is found; no app to open it does nothing.
                        (trailer as? TrailerState.Found)?.let {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=${it.youtubeVideoId}"))) }
                        }
                    },
                    trailerReady = trailer is TrailerState.Found,
                    feedback = feedback,
                    releaseDateState = releaseDate,
                    compact = compact,
                    resumeEntry = resumeEntry,
                    episodeStatuses = episodeStatuses,
                    showPlusAsk = showPlusAsk,
                    heroRegionFocused = heroRegionFocused,
                )
            }
            item(key = "spacer") { DetailSpacerItem(compact) }
            item(key = "body") {
                // Watched changes for episodes and seasons go through the same guest check as the
                // hero's toggle.
                DetailBodyItem(
                    content = content,
                    similar = similar,
                    compact = compact,
                    onNavigate = onNavigate,
                    startEpisode = startEpisode,
                    episodeStatuses = episodeStatuses,
                    lastStreamIdFor = lastStreamIdFor,
                    onSetEpisodeWatched = { e, w -> if (isGuest) onSignIn() else model.setEpisodeWatched(e, w) },
                    onSetSeasonWatched = { s, w -> if (isGuest) onSignIn() else model.setSeasonWatched(s, w) },
                    coroutineScope = coroutineScope,
                    listState = listState,
                    playFocusRequester = playFocusRequester,
                    heroRegionFocused = heroRegionFocused,
                )
            }
        }
        // The nav bar is drawn last, so it floats over the list. Its scrim follows
        // heroRegionFocused, and contentFocusRequester points it at the hero's Play button.
        TopNavBar(
            hideScrim = heroRegionFocused.value,
            modifier = Modifier.align(Alignment.TopCenter),
            selectedItemFocusRequester = navFocusRequester,
            contentFocusRequester = playFocusRequester,
            onItemClick = { label -> routeForNavLabel(label)?.let(onNavigate) },
        )
    }

    // The dialog sits outside the Box and shows while showPlusAsk is set. Go closes it first, then
    // opens the settings route.
    if (showPlusAsk.value) {
        PlusAskDialog(
            PICKED_ASK,
            onClose = { showPlusAsk.value = false },
            onGo = {
                showPlusAsk.value = false
                onNavigate("settings")
            },
        )
    }
}

/** Screens shorter than this get the compact detail, with the body in reach of the first screen. */
private const val COMPACT_BELOW_DP = 720
