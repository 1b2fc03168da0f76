package com.dallevan.app.data.recommend

// The three fields a pick needs to defend its place on a shelf.
interface ScoredPick {
    /**
     * ScoredCandidate implements this and ComposePick with the same id and score.
     */
    val id: String
    val score: Double
    val sources: List<Source>
}
