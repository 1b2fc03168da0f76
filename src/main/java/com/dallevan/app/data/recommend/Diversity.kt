/*
 * Limits how many selected picks credit any one source, pushing picks whose sources are all full
 * behind every capped pick, where they fill only leftover slots.
 */
package com.dallevan.app.data.recommend

/**
 * 多样性重排：按 [sortedByScore]（高分在前）逐条贪心入选：
 *  - 无来源的条目直接入选；
 *  - 否则取第一个计数未达 [maxPerSource] 的来源并计数；都已满则放入溢出池；
 *  - 已选到 [limit] 条 → 停止。
 * 主循环结束后若未凑满 [limit]，从溢出池按原序补齐（来源取其第一个）。
 */
fun <T : ScoredPick> diversify(
    sortedByScore: List<T>,
    limit: Int = 20,
    maxPerSource: Int = 3,
): List<DiversifiedPick<T>> {
    val counts = HashMap<String, Int>()
    val selected = ArrayList<DiversifiedPick<T>>()
    val overflow = ArrayList<T>()
    for (pick in sortedByScore) {
        // A limit of zero or less returns an empty list.
        if (selected.size >= limit) break
        if (pick.sources.isEmpty()) { selected += DiversifiedPick(pick, null); continue }
        // With maxPerSource 3, a pick whose first source already has 3 is credited to its second
        // source instead.
        val src = pick.sources.firstOrNull { (counts[it.id] ?: 0) < maxPerSource }
        if (src == null) { overflow += pick; continue }
        counts[src.id] = (counts[src.id] ?: 0) + 1
        selected += DiversifiedPick(pick, src)
    }
    for (pick in overflow) {
        if (selected.size >= limit) break
        // These picks skip the cap, so a source can end above maxPerSource.
        selected += DiversifiedPick(pick, pick.sources.firstOrNull())
    }
    return selected
}
