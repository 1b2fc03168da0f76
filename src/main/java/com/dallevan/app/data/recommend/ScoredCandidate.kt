package com.dallevan.app.data.recommend

// One scored candidate, usable both as a ScoredPick and as a ComposePick.
class ScoredCandidate(
    override val id: String,
    val candidate: Candidate,
    override val score: Double,
    override val sources: List<Source>,
    override val genre: String?,
) : ScoredPick, ComposePick
