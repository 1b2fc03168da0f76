/*
 * Genres list states: loading, no addons, or loaded genre names.
 */
package com.dallevan.app.ui.genres

sealed interface GenresUiState {
  data object Loading : GenresUiState
  data object NoAddons : GenresUiState
  data class Loaded(val genres: List<String>) : GenresUiState
}
