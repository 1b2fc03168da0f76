/*
 * Models the home screen's load outcome as one of four states; only Success carries data, keeping
 * hero items and sections as separate lists.
 */
package com.dallevan.app.ui.home

import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.HomeSection

sealed interface HomeUiState {
    data object Loading : HomeUiState

    data class Success(
        val heroItems: List<Content>,
        val sections: List<HomeSection>,
    ) : HomeUiState

    data class Error(val message: String) : HomeUiState

    data object Empty : HomeUiState
}
