package com.dallevan.app.data.recommend

// Signal counts plus the point values and thresholds derived from them.
data class RecommendationSummary(
    val likes: Int,
    val dislikes: Int,
    val finished: Int,
    val saved: Int,
) {
    /**
     * A like is worth 5 points and a dislike −5. With likes 2, dislikes 1, finished 3 and saved 1,
     * likePoints is 10, dislikePoints −5, listPoints 7 and signals 7.
     */
    val likePoints: Int get() = likes * 5
    val dislikePoints: Int get() = dislikes * -5
    val listPoints: Int get() = finished * 2 + saved
    val signals: Int get() = likes + dislikes + finished + saved

    // More than 60 signals in total.
    val overLimit: Boolean get() = signals > 60

    // At least three signals, but never a profile built on dislikes alone.
    val ready: Boolean
        get() = signals >= 3 && likes + finished + saved > 0
}
