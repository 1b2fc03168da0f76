/*
 * Works as a callback that writes each color it receives, null included, straight into the shared
 * wash target state.
 */
package com.dallevan.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class HomeContentWashSetter(
    private val washTarget: MutableState<Color?>,
) : (Color?) -> Unit {
    override fun invoke(color: Color?) {
        washTarget.value = color
    }
}
