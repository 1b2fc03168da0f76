package com.dallevan.app.data.feedback

import com.dallevan.app.data.network.FeedbackDto

/** Runs [FeedbackRepository.push] for [dto] as a non-clearing update. */
internal class FeedbackPullAction(
    private val repository: FeedbackRepository,
    private val dto: FeedbackDto,
) {
    suspend operator fun invoke() {
        // Pulled entries never count as clearing, so false is always passed.
        repository.push(dto, false)
    }
}
