@file:JvmName("RecommendationSummaryKt")

package com.dallevan.app.data.recommend

import com.dallevan.app.data.feedback.FeedbackEntry
import com.dallevan.app.data.provider.SavedListItem
import kotlin.math.abs

// Derive the summary, excluding saved-list picks that already carry a rating —
// the ratings count those — so no title is charged twice.
fun summarizeRecommendations(
    feedback: Map<String, FeedbackEntry>,
    list: List<SavedListItem>,
): RecommendationSummary {
    // Key by saved-list id, the same id the ratings store uses.
    val unrated = list.filter { it.id !in feedback }
    // Ratings that are neither LIKE nor DISLIKE add to neither count, yet their ids are still left
    // out of the list counts.
    val likes = feedback.values.count { it.feedback == Feedback.LIKE }
    val dislikes = feedback.values.count { it.feedback == Feedback.DISLIKE }
    val finished = unrated.count { it.watched }
    // Every unrated pick that is not watched counts as saved, so finished plus saved always equals
    // the unrated count.
    val saved = unrated.size - finished
    return RecommendationSummary(
        likes = likes,
        dislikes = dislikes,
        finished = finished,
        saved = saved,
    )
}

// "+10 points" / "−5 points".
fun pointsLabel(points: Int): String {
    val sign = when {
        points > 0 -> "+"
        points < 0 -> "−"
        else -> ""
    }
    // Zero gets no sign, and ±1 takes the singular: −1 gives "−1 point".
    val magnitude = abs(points)
    return "$sign$magnitude ${if (magnitude == 1) "point" else "points"}"
}
