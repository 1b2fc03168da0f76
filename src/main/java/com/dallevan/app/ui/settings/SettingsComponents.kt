/*
 * Shared building blocks for settings screens. The scaffold stacks the top nav bar, a spacer and a
 * padded content column, and links the nav bar to the content through two focus requesters. Nav
 * clicks become routes before onNavigate is called. A section header and an empty add-ons notice
 * complete the set.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dallevan.app.navigation.routeForNavLabel
import com.dallevan.app.ui.home.TopNavBar
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/**
 * A settings screen: the top nav with [title]'s tab marked, then [content] in a column padded by
 * [contentPadding], its children [columnWidth] apart, scrolling when [scrollable].
 */
@Composable
fun SettingsScaffold(
    title: String,
    onNavigate: (String) -> Unit,
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    contentPadding: Dp,
    columnWidth: Dp,
    headerBottomPadding: Dp,
    scrollable: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxSize lets the content column below take all the height left after the nav bar and
    // spacer.
    Column(Modifier.fillMaxSize()) {
        // selectedLabel is set to title. If routeForNavLabel returns null for a label, the click
        // does nothing.
        TopNavBar(
            hideScrim = false,
            selectedLabel = title,
            selectedItemFocusRequester = navFocusRequester,
            contentFocusRequester = contentFocusRequester,
            onItemClick = { label -> routeForNavLabel(label)?.let(onNavigate) },
        )
        // headerBottomPadding sets the gap between the nav bar and the content.
        Spacer(Modifier.height(headerBottomPadding))
        // verticalScroll comes before padding in the chain, so the padding scrolls with the
        // content. Pass scrollable as false when the content holds its own LazyColumn: a lazy list
        // inside verticalScroll is measured with unbounded height, and Compose rejects that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .let { if (scrollable) it.verticalScroll(rememberScrollState()) else it }
                .padding(horizontal = MangoDimens.screenPaddingHorizontal, vertical = contentPadding),
            verticalArrangement = Arrangement.spacedBy(columnWidth),
            content = content,
        )
    }
}

/** A section's title and the line explaining it, at the top of a settings list. */
@Composable
fun SettingsSectionHeader(title: String, description: String, horizontalInset: Dp) {
    // horizontalInset lets callers line the header up with their rows; the lists that already pad
    // their rows pass 0 dp.
    Column(Modifier.padding(horizontal = horizontalInset, vertical = 4.dp)) {
        Text(title, color = textPrimary, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(2.dp))
        Text(description, color = textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/** Shown in place of a list that comes from the add-ons while none is installed. */
@Composable
fun StatusNotice() {
    // The text points the user to the Add-ons category, whose installed add-ons fill these lists.
    Text(
        "No add-ons installed yet. Add one under Add-ons and its rows and genres show here.",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}
