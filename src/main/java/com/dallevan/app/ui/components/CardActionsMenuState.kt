/*
 * Tracks which content's card actions menu is open and where focus goes when it closes. Call order
 * is open, then armFocus, then dismiss: arming records the origin requester and allows the actions
 * to take focus. Dismissing with restore copies that origin into restoreRequester and bumps
 * restoreTick.
 */
package com.dallevan.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.model.Content

class CardActionsMenuState {
    var fallbackFocus: (() -> Unit)? = null

    private var originFocusRequester: FocusRequester? = null
    /**
     * Plain field, not Compose state; dismiss sets it before bumping restoreTick, so code reacting
     * to the tick reads the new requester.
     */
    internal var restoreRequester: FocusRequester? = null
        private set

    var target by mutableStateOf<Content?>(null)
        private set

    var canFocusActions by mutableStateOf(false)
        private set

    // Incremented on each dismiss that should restore focus to the origin.
    var restoreTick by mutableIntStateOf(0)
        private set

    fun open(content: Content) {
        target = content
        // Opening clears any earlier arming, so armFocus must follow open or origin() stays null.
        canFocusActions = false
        originFocusRequester = null
    }

    fun origin(): FocusRequester? = originFocusRequester

    fun armFocus(requester: FocusRequester) {
        canFocusActions = true
        originFocusRequester = requester
    }

    fun dismiss(restoreFocus: Boolean = true) {
        // Without restore, restoreRequester becomes null and the tick is unchanged, for example
        // staying at 3.
        restoreRequester = if (restoreFocus) originFocusRequester else null
        if (restoreFocus) restoreTick += 1
        target = null
        canFocusActions = false
        originFocusRequester = null
    }
}

/** The app's one card actions menu; MangoNavHost provides it and shows its overlay. */
val LocalCardActionsMenu = staticCompositionLocalOf { CardActionsMenuState() }
