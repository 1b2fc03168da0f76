package com.dallevan.app.data.feedback

import com.dallevan.app.data.network.FeedbackDto

/** Runs [FeedbackRepository.push] for [dto], passing along whether the rating is being cleared. */
internal class FeedbackSetAction(
    private val repository: FeedbackRepository,
    private val dto: FeedbackDto,
    private val clearing: Boolean,
) {
    suspend operator fun invoke() {
        // Whether the rating is cleared is decided by the caller; push receives it unchanged.
        repository.push(dto, clearing)
    }
}
