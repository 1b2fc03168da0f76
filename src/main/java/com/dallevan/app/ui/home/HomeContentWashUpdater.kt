/*
 * Copies the wash target into lastWash only when it is non-null, so a null target leaves the
 * previous color in place.
 */
package com.dallevan.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private fun homeContentWashUpdaterBody(
    washTarget: MutableState<Color?>,
    lastWash: MutableState<Color>,
) {
    washTarget.value?.let { c -> lastWash.value = c }
}
