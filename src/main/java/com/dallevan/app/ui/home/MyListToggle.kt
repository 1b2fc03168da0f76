/*
 * Suspend callable that toggles one bound content item in the model's myListRepository.
 */
package com.dallevan.app.ui.home

import com.dallevan.app.data.model.Content

internal class MyListToggle(
    private val model: HomeViewModel,
    private val content: Content,
) {
    suspend operator fun invoke() {
        model.myListRepository.toggle(content)
    }
}
