/*
 * Packs the menu state and the focus states into a function object that a disposable effect can
 * run; each call passes them and the effect scope to homeScreenDisposableEffect and returns its
 * result unchanged.
 */
package com.dallevan.app.ui.home

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dallevan.app.ui.components.CardActionsMenuState

/**
 * The states use star projections, so their value types are not checked here.
 */
internal class HomeScreenDisposableEffectLambda(
    private val menuState: CardActionsMenuState,
    private val focusState: State<*>,
    private val sectionIdState: MutableState<*>,
    private val contentIdState: MutableState<*>,
    private val heroFocusedState: MutableState<*>,
) : (DisposableEffectScope) -> Any? {
    override fun invoke(scope: DisposableEffectScope): Any? {
        return homeScreenDisposableEffect(
            menuState = menuState,
            focusState = focusState,
            sectionIdState = sectionIdState,
            contentIdState = contentIdState,
            heroFocusedState = heroFocusedState,
            scope = scope
        )
    }
}
