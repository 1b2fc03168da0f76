package com.dallevan.app.data.recommend

/** 推荐引擎输入。 */
public class EngineInput(
    val interactions: List<Interaction>,
    val excludeIds: Set<String>,
    val pool: List<Candidate>,
    val interactionRefs: Map<String, MovieRef>,
    val loadFeatures: suspend (refs: List<MovieRef>, limit: Int?) -> Map<String, Features>,
    /** 可选随机种子。 */
    val seed: Int? = null,
    /** 此前已展示过的 id。 */
    val previousShown: Set<String> = emptySet(),
)
