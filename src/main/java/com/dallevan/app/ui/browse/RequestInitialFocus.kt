/*
 * Requests nav focus at most once: the flag is set before the attempt, so a failed or throwing
 * request is never retried.
 */
package com.dallevan.app.ui.browse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal fun requestInitialFocus(hasRequestedInitialFocus: MutableState<Boolean>, navFocusRequester: FocusRequester) {
    if (!hasRequestedInitialFocus.value) {
        hasRequestedInitialFocus.value = true
        runCatching { navFocusRequester.requestFocus() }
    }
}
