/*
 * Builds the Recommendations settings pane. The feedback map and My List are collected from the
 * app container and turned into a summary. The ratings are split into liked and not-for-me lists,
 * newest first, and these feed a LazyColumn: a summary block, tab pills, the rated titles, then a
 * reset section. The chosen tab, the picked title and the reset confirmation live in remembered
 * MutableState that the list builders read and write. Removing one rating, or resetting all of
 * them, launches a suspend call on the composition's coroutine scope.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.feedback.FeedbackEntry
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.app.data.recommend.RecommendationSummary
import com.dallevan.app.data.recommend.pointsLabel
import com.dallevan.app.data.recommend.summarizeRecommendations
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.mangoSurface
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

/** Which ratings the tab lists. */
enum class RatingTab { LIKED, NOT_FOR_ME }

/** A rated title picked in the list. */
data class RecommendationItem(val id: String, val entry: FeedbackEntry)

/** The poster Metahub serves for an IMDb id; null for other ids. */
fun metahubPoster(id: String): String? =
    if (Regex("tt\\d+").matches(id)) "https://images.metahub.space/poster/medium/$id/img" else null

/**
 * A rounded tab or action pill. RoundedCornerShape(50) rounds each corner by half the height.
 * Being selected switches it to the higher surface and primary text. It grows to 104% when
 * focused. firstFocusRequester lets a caller move focus onto it, and sidebarFocusRequester is
 * passed on as its Left target.
 */
@Composable
fun RecsPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    firstFocusRequester: FocusRequester? = null,
    sidebarFocusRequester: FocusRequester? = null,
) {
    TvFocusSurface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        focusedScale = 1.04f,
        containerColor = if (selected) mangoSurfaceHigh else mangoSurface,
        focusRequester = firstFocusRequester,
        leftFocusRequester = sidebarFocusRequester,
        contentColor = if (selected) textPrimary else textSecondary,
    ) {
        // The 16 by 8 dp padding gives the label room inside the pill shape.
        Text(label, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
    }
}

/** Read-only text the D-pad can still land on, so a list scrolls over it. */
@Composable
fun ReadBlock(
    leftFocusRequester: FocusRequester?,
    focusRequester: FocusRequester? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onClick does nothing, and focusedScale 1.0 with glow off keeps the block still when focused,
    // so it acts only as a focus stop.
    TvFocusSurface(
        onClick = {},
        modifier = Modifier.fillMaxWidth(),
        focusedScale = 1.0f,
        containerColor = mangoSurface,
        focusRequester = focusRequester,
        leftFocusRequester = leftFocusRequester,
        glow = false,
        contentColor = textSecondary,
    ) {
        // The caller's ColumnScope content goes straight into this padded Column, with 4 dp
        // between lines.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

/** A rated title's poster; choosing it removes the rating. */
@Composable
fun RatedPoster(
    id: String,
    entry: FeedbackEntry,
    poster: String?,
    liked: Boolean,
    leftFocusRequester: FocusRequester?,
    onRemove: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The whole poster is the click target and calls onRemove at once, with no confirmation
        // step. Width comes from MangoDimens.posterWidth, and aspectRatio 2/3 makes the height 1.5
        // times that width.
        TvFocusSurface(
            onClick = onRemove,
            modifier = Modifier.width(MangoDimens.posterWidth).aspectRatio(2f / 3f),
            containerColor = mangoSurface,
            leftFocusRequester = leftFocusRequester,
        ) {
            // Crop fills the 2:3 frame and the clip gives the image the card's rounded corners.
            // The title doubles as the content description.
            AsyncImage(
                model = poster,
                contentDescription = entry.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(MangoDimens.cardCornerRadius)),
            )
        }
        // maxLines = 1 keeps a long title to a single line under the poster.
        Text(entry.title, color = textPrimary, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
        // The label follows the liked argument, not the entry's own feedback, so callers must pass
        // a value that matches the entry.
        Text(
            if (liked) "Liked · select to remove" else "Not for me · select to remove",
            color = textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The list: summary, the two tabs, the titles of the chosen tab, then the reset. */
internal fun buildRecommendationsList(
    summary: RecommendationSummary,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
    tab: MutableState<RatingTab>,
    liked: List<Map.Entry<String, FeedbackEntry>>,
    disliked: List<Map.Entry<String, FeedbackEntry>>,
    onRemove: (String, FeedbackEntry) -> Unit,
    index: Int,
    selectedState: MutableState<RecommendationItem?>,
    onSelected: (RecommendationItem?) -> Unit,
    likedEntries: List<MutableMap.MutableEntry<String, FeedbackEntry>>,
    dislikedEntries: List<MutableMap.MutableEntry<String, FeedbackEntry>>,
    scope: LazyListScope,
) = with(scope) {
    // Keys keep per-item state and scroll position stable as entries come and go. Every key must
    // be unique within the list, and the rated_ prefix keeps title keys apart from summary, tabs
    // and empty.
    item(key = "summary") {
        ReadBlock(sidebarFocusRequester) {
            // summary.ready chooses between the signal count and a prompt to rate more titles.
            Text(
                if (summary.ready) "Your picks are tuned by ${summary.signals} signals." else "Rate a few more titles to tune your picks.",
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Text("Likes: ${pointsLabel(summary.likePoints)} · Not for me: ${pointsLabel(summary.dislikePoints)} · My List: ${pointsLabel(summary.listPoints)}")
            // overLimit adds a note that only the latest signals count.
            if (summary.overLimit) Text("Only your latest signals count.")
        }
    }
    item(key = "tabs") { RecommendationsPanelRow(summary, contentFocusRequester, sidebarFocusRequester, tab)(this) }
    // Because tab.value is read while the rows are built, switching tabs rebuilds them from the
    // other list.
    val entries = if (tab.value == RatingTab.LIKED) likedEntries else dislikedEntries
    // An empty tab still shows a line, so the space between the tabs and the reset section is not
    // blank.
    if (entries.isEmpty()) {
        item(key = "empty") {
            Text("Nothing here yet.", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // Each rated row is keyed by its title id, which is unique because it is a map key.
    items(entries.size, key = { "rated_${entries[it].key}" }) { i ->
        val context = LocalContext.current
        // remember without keys holds one flow per row, and collectAsState starts from an empty
        // list until My List emits.
        val saved by remember { (context.applicationContext as DalleVanApplication).container.myListRepository.items }
            .collectAsState(emptyList())
        // Removing a row first records it through onSelected, then calls onRemove with the same id
        // and entry.
        RecommendationsRatedItem(entries, saved, sidebarFocusRequester, { id, entry ->
            onSelected(RecommendationItem(id, entry))
            onRemove(id, entry)
        }, tab)(this, i)
    }
}

/**
 * The pane is declared in a ColumnScope so its LazyColumn can take the parent's remaining height
 * with weight(1f).
 */
@Composable
fun ColumnScope.RecommendationsSettingsContent(
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
) {
    // The container comes from the application object, so this cast requires DalleVanApplication
    // to be the app's Application class.
    val container = (LocalContext.current.applicationContext as DalleVanApplication).container
    val scope = rememberCoroutineScope()
    val feedback by container.feedbackRepository.entries.collectAsState()
    // My List reads as empty until its flow first emits.
    val saved by container.myListRepository.items.collectAsState(emptyList())
    // The summary is recomputed on every recomposition from the current feedback and saved list.
    val summary = summarizeRecommendations(feedback, saved)
    // tab, selected and confirming survive recomposition but start over when the pane leaves
    // composition.
    val tab = remember { mutableStateOf(RatingTab.LIKED) }
    val selected = remember { mutableStateOf<RecommendationItem?>(null) }
    // Newest ratings first.
    val sorted = feedback.toMutableMap().entries.sortedByDescending { it.value.at }
    // Filtering the already sorted list keeps both lists newest first. For example, likes at times
    // 300 and 100 and a dislike at 200 give liked [300, 100] and disliked [200].
    val liked = sorted.filter { it.value.feedback == Feedback.LIKE }
    val disliked = sorted.filter { it.value.feedback == Feedback.DISLIKE }
    // Each removal runs in its own coroutine on the composition scope. That scope is cancelled if
    // the pane leaves composition before clearFeedbackEntry finishes.
    val onRemove: (String, FeedbackEntry) -> Unit = { id, entry -> scope.launch { clearFeedbackEntry(container, id, entry) } }
    val confirming = remember { mutableStateOf(false) }
    // weight(1f) gives the list whatever height the parent column has left, so it scrolls within
    // that space.
    LazyColumn(
        modifier = Modifier.weight(1f),
        contentPadding = settingsListPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The summary, tab and rated-title rows come from this builder, which is applied to the
        // LazyListScope by invoking it with this.
        RecommendationsLazyListBuilder(
            summary, contentFocusRequester, sidebarFocusRequester, tab, liked, disliked, onRemove,
            0, selected, { selected.value = it },
            liked, disliked,
        )(this)
        // The reset section gets the combined count of both lists and the lists themselves. Its
        // confirm callback launches clearFeedbackEntries on the composition scope.
        ResetSection(sidebarFocusRequester, liked.size + disliked.size, confirming, { all ->
            scope.launch { clearFeedbackEntries(all, container) }
        }, liked, disliked)
    }
}
