/*
 * Builds the sources screen from three flows of SourcesViewModel: the title's content, the list
 * state and whether the user is a guest. The info panel sits on the left. On the right are a
 * header with the sort button and one of three bodies: a waiting text while reports is null, an
 * error state with Retry when no streams came back, or the rows from sourceItems. Each new reports
 * list runs an effect that either goes straight to the player with the recommended stream or
 * focuses the first row.
 */
package com.dallevan.app.ui.sources

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dallevan.app.ui.components.FullScreenErrorState
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.theme.MangoBackground
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary

/**
 * The streams of a title or episode beside its info panel. Choosing one opens the player through
 * [onNavigate]; a guest with nothing to list is offered [onSignIn].
 */
@Composable
fun SourcesScreen(
    onSignIn: () -> Unit,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    model: SourcesViewModel = viewModel(),
) {
    val content by model.content.collectAsStateWithLifecycle()
    val state by model.state.collectAsStateWithLifecycle()
    val isGuest by model.isGuest.collectAsStateWithLifecycle()
    // The effect and sourceItems must share one requester across recompositions, so it is
    // remembered.
    val firstSourceFocusRequester = remember { FocusRequester() }
    val reports = state.reports

    // The effect is keyed on reports alone. cycleSort copies the state with the same reports, so a
    // sort change neither restarts the effect nor re-triggers auto-select. load() sets reports to
    // null and back, which does.
    LaunchedEffect(reports) {
        // recommendedId is the best stream by quality whatever sort is shown, so it is found in
        // any order. With no streams it matches nothing.
        val recommended = state.streams.firstOrNull { it.id == state.recommendedId }
        // Auto-select navigates without the list ever taking focus. Otherwise requestFocus is
        // wrapped in runCatching because it throws when the first row is not yet attached.
        if (model.autoSelect && recommended != null) onNavigate(model.choose(recommended))
        else if (state.streams.isNotEmpty()) runCatching { firstSourceFocusRequester.requestFocus() }
    }

    Row(Modifier.fillMaxSize().background(MangoBackground)) {
        // The panel shows only once content is known, either from the pending detail cache or
        // loaded by the view model, so the list can appear before it.
        content?.let { SourcesInfoPanel(it, onBack, Modifier.width(300.dp)) }
        Column(Modifier.weight(1f).padding(top = MangoDimens.screenPaddingVertical)) {
            Row(
                Modifier.padding(horizontal = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text("Sources", color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
                if (state.streams.isNotEmpty()) {
                    // Each press moves state.sort to the next SourceSort, and the label names the
                    // current one.
                    MangoButton(text = "Sort: ${state.sort.label}", icon = Icons.Filled.SwapVert, onClick = model::cycleSort, compact = true)
                }
            }
            when {
                // reports is null while the add-ons are being asked, both on first load and after
                // Retry.
                reports == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Finding sources…", color = TextSecondary, style = MaterialTheme.typography.titleMedium)
                }
                // emptyMessage separates three cases: no add-ons, all lookups failed, or no
                // streams. takeIf gives null for a signed-in user, so the Sign In action appears
                // only for guests.
                state.streams.isEmpty() -> FullScreenErrorState(
                    message = model.emptyMessage(reports),
                    onRetry = model::load,
                    chooseSourceLabel = "Sign In",
                    onChooseDifferentSource = onSignIn.takeIf { isGuest },
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // choose() hands the stream to the player and records it as the last source.
                    // It returns the player's route, which onNavigate then opens.
                    sourceItems(
                        streams = state.streams,
                        recommendedId = state.recommendedId,
                        onSelectSource = { onNavigate(model.choose(it)) },
                        firstSourceFocusRequester = firstSourceFocusRequester,
                    )
                }
            }
        }
    }
}
