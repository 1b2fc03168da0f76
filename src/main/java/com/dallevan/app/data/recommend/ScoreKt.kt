@file:JvmName("ScoreKt")

package com.dallevan.app.data.recommend

import kotlin.math.sqrt

// Cosine similarity of two sparse vectors; null when either has zero norm.
fun cosine(a: Map<String, Double>, b: Map<String, Double>): Double? {
    var dot = 0.0
    var normA = 0.0
    var normB = 0.0
    for ((k, v) in a) {
        normA += v * v
        // Only keys present in both vectors add to the dot product.
        if (b.containsKey(k)) dot += v * b.getValue(k)
    }
    for (v in b.values) normB += v * v
    // This avoids dividing by zero, which would give NaN.
    if (normA == 0.0 || normB == 0.0) return null
    return dot / (sqrt(normA) * sqrt(normB))
}

// Candidates carry identities, not weighted signals — each present feature is
// one unit of membership, so the cosine is a genuine overlap.
private fun candidateVector(features: Features, cat: Category): Map<String, Double> =
    features.list(cat).associateWith { 1.0 }

fun scoreCandidate(features: Features?, prefs: Preferences): Score? {
    if (features == null) return null
    val categories = LinkedHashMap<Category, Double>()
    var score = 0.0
    var weightSum = 0.0
    for (cat in CATEGORIES) {
        // Categories the title doesn't support stay out of the average rather
        // than dragging it toward zero.
        if (features.list(cat).isEmpty() || !prefs.has(cat)) continue
        val sim = cosine(candidateVector(features, cat), prefs.vector(cat)) ?: continue
        categories[cat] = sim
        val w = categoryWeight(cat)
        score += sim * w
        weightSum += w
    }
    // With no comparable category there is no score, which keeps an unscorable title apart from a
    // zero score.
    if (weightSum == 0.0) return null
    // Similarities 0.5 at weight 2 and 1.0 at weight 1 give (1.0 + 1.0) / 3 ≈ 0.667.
    return Score(score / weightSum, categories)
}
