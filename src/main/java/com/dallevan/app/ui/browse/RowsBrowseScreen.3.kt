package com.dallevan.app.ui.browse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.dallevan.app.data.model.Content
import com.dallevan.app.navigation.MangoRoutes
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.detail.PendingDetailCache
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.arcAccent
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

// Content without a provider cannot be opened; otherwise the item is cached for the detail screen first.
internal fun rowsBrowseLoadedContentNavigateToContent(
    onOpenDetail: (String) -> Unit,
    content: Content,
) {
    // A missing provider ends the call before anything is stashed or navigated.
    val providerId = content.providerId ?: return
    PendingDetailCache.stash(content)
    onOpenDetail(
        MangoRoutes.detail(providerId, content.type, content.id),
    )
}

@Composable
private fun BrowseTitleRow(
    label: String,
    activeTrailing: (@Composable (BrowseHeaderFocus) -> Unit)?,
    focus: BrowseHeaderFocus,
) {
    Row(
        modifier =
            Modifier
                .padding(
                    horizontal = MangoDimens.screenPaddingHorizontal,
                    vertical = 4.dp,
                ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = textPrimary,
            style = MaterialTheme.typography.displayMedium,
        )
        // The spacer is added only with a trailing slot, so a bare title has no gap after it.
        if (activeTrailing != null) {
            Spacer(Modifier.width(18.dp))
            activeTrailing.invoke(focus)
        }
    }
}

@Composable
private fun CatalogSortBar(
    selected: CatalogSort,
    onSelected: (CatalogSort) -> Unit,
    modifier: Modifier = Modifier,
    entryFocusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null,
) {
    // Padding is given as contentPadding so the first pill lines up with the title while scrolled
    // pills can still reach the row's edges.
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding =
            PaddingValues(
                horizontal = MangoDimens.screenPaddingHorizontal,
                vertical = 0.dp,
            ),
    ) {
        // Keys are the enum names, which are unique, so each pill keeps its identity and its
        // remembered focus state across recompositions.
        items(
            items = CatalogSort.entries,
            key = { it.name },
        ) { sort ->
            CatalogSortPill(
                label = sort.name,
                selected = sort == selected,
                onClick = { onSelected(sort) },
                focusRequester = entryFocusRequester,
                upFocusRequester = upFocusRequester,
                downFocusRequester = downFocusRequester,
            )
        }
    }
}

@Composable
private fun CatalogSortPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    downFocusRequester: FocusRequester? = null,
) {
    // Each pill tracks its own focus. The state is tied to the pill's place in the LazyRow, so a
    // pill that scrolls out and comes back starts unfocused.
    var focused by remember { mutableStateOf(false) }
    // 50 percent corners give fully round ends at any pill height.
    val pillShape = RoundedCornerShape(percent = 50)
    TvFocusSurface(
        shape = pillShape,
        containerColor = if (selected) arcAccent else mangoSurfaceHigh,
        onClick = onClick,
        onFocusChanged = { focused = it },
        focusRequester = focusRequester,
        upFocusRequester = upFocusRequester,
        downFocusRequester = downFocusRequester,
        content = {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = if (selected || focused) FontWeight.Bold else FontWeight.Medium,
                color =
                    when {
                        // Selected wins over focused, so a focused selected pill keeps the dark
                        // text on the accent fill. Only the weight reflects focus there.
                        selected -> mangoBackground
                        focused -> textPrimary
                        else -> textSecondary
                    },
                maxLines = 1,
                overflow = TextOverflow.Clip,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            )
        },
    )
}
