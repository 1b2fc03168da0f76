package com.dallevan.app.data.recommend

import kotlinx.serialization.Serializable

/**
 * 特征缓存条目（可序列化）：g/d/c 三组字符串列表，at 为写入时间。
 */
@Serializable
internal data class CachedFeatures(
    val g: List<String>,
    val d: List<String>,
    val c: List<String>,
    val at: Long,
)
