package com.dallevan.app.data.recommend

import com.dallevan.app.data.model.ContentType

/**
 * 候选内容：id、标题、提供方、类型标签、评分与内容类型。
 */
public data class Candidate(
    val id: String,
    val title: String,
    val providerId: String? = null,
    val genres: List<String> = emptyList(),
    val rating: Double? = null,
    /** 内容类型（可为空）。 */
    val type: ContentType? = null,
)
