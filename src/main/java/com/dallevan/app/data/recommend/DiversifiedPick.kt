package com.dallevan.app.data.recommend

/** 多样性选中结果：保留原 pick + 该条入选时计入的来源（无来源时为 null）。 */
data class DiversifiedPick<T : ScoredPick>(val pick: T, val source: Source?)
