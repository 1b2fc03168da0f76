package com.dallevan.app.data.recommend

/**
 * score is the category-weighted mean of the similarities held in categories.
 */
data class Score(
    val score: Double,
    val categories: Map<Category, Double>, // per-category cosine similarity
)
