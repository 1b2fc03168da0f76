/*
 * Lists audio track options in a titled menu overlay, marks each row from the option's own
 * selected flag, and hands the clicked option to onSelect. Focus moves to the first row once, when
 * the menu first composes.
 */
package com.dallevan.app.ui.player.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.player.AudioTrackOption

@Composable
fun AudioTrackMenu(
    options: List<AudioTrackOption>,
    onSelect: (AudioTrackOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    val firstFocusRequester = remember { FocusRequester() }

    // Keyed on Unit, so the request runs once per entry into composition; any failure is
    // swallowed, such as no row holding the requester when the list is empty.
    LaunchedEffect(Unit) {
        try {
            firstFocusRequester.requestFocus()
        } catch (_: Throwable) {
        }
    }

    MenuOverlayScaffold(title = "Audio", modifier = modifier) {
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Rows are keyed by position, not by option.
            itemsIndexed(options, key = { index, _ -> index }) { index, option ->
                MenuOptionRow(
                    text = option.label,
                    isSelected = option.isSelected,
                    onClick = { onSelect(option) },
                    focusRequester = if (index == 0) firstFocusRequester else null,
                )
            }
        }
    }
}
