/*
 * Draws a pill-shaped search field as one item of a lazy list, working entirely on state that the
 * caller owns and passes in. Typing goes through onValueChange into the shared query and
 * viewModel.onQueryChange, and the keyboard's search action calls viewModel.submit. The field
 * stays read-only until a key handler sets isEditing, so D-pad focus can rest on it without
 * opening the keyboard. FieldKeyHandler and ClearKeyHandler build preview key callbacks that turn
 * Enter, Back and Down into editing changes, a focus move to the first result, or a list scroll.
 */
package com.dallevan.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.components.HeroIconButton
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.arcAccent
import com.dallevan.app.ui.theme.dividerSubtle
import com.dallevan.app.ui.theme.focusBorder
import com.dallevan.app.ui.theme.mangoSurface
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every field is a reference owned by the caller, so writes made here
 * are seen by any other code sharing the same MutableState or FocusRequester.
 */
internal class SearchFieldItem(
    private val fieldFocused:             MutableState<Boolean>,
    private val viewModel:                SearchViewModel,
    private val keyboardController:       SoftwareKeyboardController?,
    private val fieldFocusRequester:      FocusRequester,
    private val scope:                    CoroutineScope,
    private val listState:                LazyListState,
    private val uiState:                  State<SearchUiState>,
    private val navFocusRequester:        FocusRequester,
    private val query:                    MutableState<String>,
    private val isEditing:                MutableState<Boolean>,
    private val focusedRowKey:            MutableState<String?>,
    private val firstResultFocusRequester: FocusRequester,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so it can only be called where an item
     * scope is the receiver, such as inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The 50 is a percentage of the shorter side, so at the 56dp height below each corner gets
        // a 28dp radius and the ends are fully round; the same shape feeds both clip and border so
        // their outlines match.
        val fieldShape = RoundedCornerShape(50)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = MangoDimens.screenPaddingHorizontal,
                    vertical   = 24.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.CenterVertically,
        ) {
            // weight with fill = false lets the pill take the free width of the outer row but
            // never more than 640dp, and it is not stretched when the row is wider; the border is
            // 2dp in focusBorder while focused and 1dp in dividerSubtle otherwise.
            Row(
                modifier = Modifier
                    .widthIn(max = 640.dp)
                    .weight(1f, fill = false)
                    .height(56.dp)
                    .clip(fieldShape)
                    .background(mangoSurface)
                    .border(
                        width = if (fieldFocused.value) 2.dp else 1.dp,
                        color = if (fieldFocused.value) focusBorder else dividerSubtle,
                        shape = fieldShape,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector        = Icons.Filled.Search,
                    contentDescription = null,
                    modifier           = Modifier
                        .padding(start = 20.dp)
                        .size(22.dp),
                    tint               = textSecondary,
                )
                // The shared query is written before the view model is told, because the field
                // displays query.value; readOnly is bound to !isEditing, so focus alone never
                // allows typing.
                TextField(
                    value         = query.value,
                    onValueChange = {
                        query.value = it
                        viewModel.onQueryChange(it)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(fieldFocusRequester)
                        .focusProperties {
                            // Pressing Up from the field moves focus to the navigation target
                            // rather than letting the focus search pick one.
                            up = navFocusRequester
                        }
                        .onFocusChanged { state ->
                            fieldFocused.value = state.isFocused
                            // fieldFocused is written on every change before this branch, which
                            // recomposes the border; losing focus clears isEditing, so coming back
                            // to the field finds it read-only again and Enter is needed to type.
                            if (state.isFocused) {
                                backToTop(scope, focusedRowKey, listState)
                            } else {
                                // Leaving the text field exits typing mode.
                                isEditing.value = false
                            }
                        }
                        .onPreviewKeyEvent(FieldKeyHandler(
                            keyboardController, scope, uiState, isEditing, listState, firstResultFocusRequester,
                        )),
                    readOnly          = !isEditing.value,
                    placeholder       = { Text(Strings.SearchPlaceholder) },
                    keyboardOptions   = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions   = KeyboardActions(onSearch = {
                        viewModel.submit(query.value)
                        isEditing.value = false
                        keyboardController?.hide()
                    }),
                    singleLine        = true,
                    colors            = TextFieldDefaults.colors(
                        focusedTextColor             = textPrimary,
                        unfocusedTextColor           = textPrimary,
                        focusedContainerColor        = Color.Transparent,
                        unfocusedContainerColor      = Color.Transparent,
                        cursorColor                  = arcAccent,
                        focusedIndicatorColor        = Color.Transparent,
                        unfocusedIndicatorColor      = Color.Transparent,
                    ),
                )
                // The clear button exists only while there is text; its click empties both the
                // local query and the view model, then asks for field focus inside runCatching so
                // a failed request does not escape the click handler.
                if (query.value.isNotEmpty()) {
                    HeroIconButton(
                        icon               = Icons.Filled.Close,
                        contentDescription = "Clear search",
                        onClick            = {
                            query.value = ""
                            viewModel.onQueryChange("")
                            runCatching { fieldFocusRequester.requestFocus() }
                        },
                        modifier = Modifier
                            .padding(end = 8.dp)
                            .onPreviewKeyEvent(ClearKeyHandler(
                                keyboardController, scope, uiState, isEditing, listState, firstResultFocusRequester,
                            )),
                        upFocusRequester = navFocusRequester,
                        leftFocusRequester = fieldFocusRequester,
                        useSurfaceBackground = true,
                    )
                }
            }
        }
    }
}

/** Key handling for the search text field: Enter or the remote's OK opens the on-screen
 *  keyboard, Back leaves typing mode, and Down moves to the first result or
 *  scrolls the list. Other keys are consumed while typing. */
private fun FieldKeyHandler(
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    uiState: State<SearchUiState>,
    isEditing: MutableState<Boolean>,
    listState: LazyListState,
    firstResultFocusRequester: FocusRequester,
): (KeyEvent) -> Boolean = { event ->
    if (event.type != KeyEventType.KeyDown) false
    else when (event.key) {
        // Only KeyDown events reach this branch, since KeyUp returns false above; Enter,
        // NumPadEnter or the D-pad centre switch to typing and show the keyboard, and the event is
        // consumed either way.
        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
            isEditing.value = true
            keyboardController?.show()
            true
        }
        // While typing, Back only leaves typing mode and is consumed; otherwise false lets Back
        // pass on to handlers further out.
        Key.Back -> if (isEditing.value) {
            isEditing.value = false
            true
        } else false
        // While typing, Down is consumed and does nothing, so focus stays in the field.
        Key.DirectionDown -> if (isEditing.value) true else {
            // First result card when there are results, otherwise scroll on.
            val results = uiState.value as? SearchUiState.Results
            // For example Results with no movies and three TV shows focuses the first result card;
            // Results with both lists empty, or any other ui state, scrolls instead. scrollBy is a
            // suspend call, hence the launch in scope, and 600f is in pixels.
            if (results != null && (results.movies.isNotEmpty() || results.tvShows.isNotEmpty())) {
                firstResultFocusRequester.requestFocus()
            } else {
                scope.launch { listState.scrollBy(600f) }
            }
            true
        }
        else -> isEditing.value
    }
}

/** Key handling for the clear button: Enter and Back close the keyboard
 *  while typing, and Down moves to the first result or scrolls the list.
 *  Other keys are consumed while typing. */
private fun ClearKeyHandler(
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    uiState: State<SearchUiState>,
    isEditing: MutableState<Boolean>,
    listState: LazyListState,
    firstResultFocusRequester: FocusRequester,
): (KeyEvent) -> Boolean = { event ->
    if (event.type != KeyEventType.KeyDown) false
    else when (event.key) {
        // Enter on the clear button is always consumed, so it never reaches the button's own click
        // handling; it hides the keyboard only when typing. DirectionCenter is not matched here
        // and falls to the last branch.
        Key.Enter, Key.NumPadEnter -> {
            if (isEditing.value) {
                isEditing.value = false
                keyboardController?.hide()
            }
            true
        }
        // Same rule as the text field: Back is consumed only to leave typing mode and otherwise
        // passes on.
        Key.Back -> if (isEditing.value) {
            isEditing.value = false
            true
        } else false
        // Unlike the field handler, Down acts here even while typing, so it leaves the search bar
        // whether or not isEditing is set, using the same results check and 600-pixel scroll
        // fallback as the field handler.
        Key.DirectionDown -> {
            val results = uiState.value as? SearchUiState.Results
            if (results != null && (results.movies.isNotEmpty() || results.tvShows.isNotEmpty())) {
                firstResultFocusRequester.requestFocus()
            } else {
                scope.launch { listState.scrollBy(600f) }
            }
            true
        }
        else -> isEditing.value
    }
}
