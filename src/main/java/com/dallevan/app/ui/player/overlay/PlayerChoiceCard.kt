package com.dallevan.app.ui.player.overlay

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.theme.textSecondary

/** The players a stream can be played with. */
enum class PlayerChoiceOption { BUILT_IN, VLC, EXTERNAL }

/**
 * "Play with": the built-in player, VLC, and another app when [hasExternalPlayer]; the
 * [focusedOption] takes focus, and a note tells when the choice is remembered for the title.
 */
@Composable
fun PlayerChoiceCard(
    hasExternalPlayer: Boolean,
    focusedOption: PlayerChoiceOption,
    remember: Boolean,
    onPlay: (PlayerChoiceOption) -> Unit,
    onBack: () -> Unit,
) {
    // The parameter named remember hides the composable of that name here.
    val focused = androidx.compose.runtime.remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focused.requestFocus() } }
    BackHandler(onBack = onBack)
    val options = listOfNotNull(
        PlayerChoiceOption.BUILT_IN to "Built-in player",
        PlayerChoiceOption.VLC to "VLC",
        (PlayerChoiceOption.EXTERNAL to "Another app").takeIf { hasExternalPlayer },
    )
    MenuOverlayScaffold(title = "Play with") {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            options.forEach { (option, label) ->
                MenuOptionRow(
                    text = label,
                    isSelected = false,
                    onClick = { onPlay(option) },
                    focusRequester = if (option == focusedOption) focused else null,
                )
            }
        }
        if (remember) Text("Your choice is remembered for this title.", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}
