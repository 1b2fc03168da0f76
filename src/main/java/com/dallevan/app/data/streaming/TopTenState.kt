/*
 * Represents a content list as absent, loading, or ready with its items.
 */
package com.dallevan.app.data.streaming

import com.dallevan.app.data.model.Content

sealed interface TopTenState {
    data object None : TopTenState
    data object Loading : TopTenState
    data class Ready(val items: List<Content>) : TopTenState
}
