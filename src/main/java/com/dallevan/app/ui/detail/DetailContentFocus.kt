/*
 * Requests Play focus only on the first call: the shared flag is set before the request, so a
 * failed request is never retried.
 */
package com.dallevan.app.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal fun requestInitialFocus(
    hasRequestedInitialFocus: MutableState<Boolean>,
    playFocusRequester: FocusRequester,
) {
    if (hasRequestedInitialFocus.value) return
    hasRequestedInitialFocus.value = true
    runCatching { playFocusRequester.requestFocus() }
}
