/*
 * Writes the index of season within seasons into picked; indexOf returns the first equal match, or
 * -1 if absent.
 */
package com.dallevan.app.ui.detail

import androidx.compose.runtime.MutableState
import com.dallevan.app.data.model.Season

internal class SeasonPickAction(
    private val seasons: List<Season>,
    private val season: Season,
    private val picked: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        picked.value = seasons.indexOf(season)
    }
}
