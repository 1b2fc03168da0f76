/*
 * Turns history entries into the stats screen's figures. computeStats folds each entry's counted
 * time into per-day totals and a Monday-first weekday array, then derives the heat map, the week
 * change and the recap from those. The top titles and the movie and show totals come straight from
 * the entries. Day boundaries follow the given zone, and passing now and zone fixes the clock.
 */
package com.dallevan.app.data.stats

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * The user's watch stats. Times are in ms; [heat] holds one cell per day for the last
 * [HEAT_DAYS] days, oldest first; [weekdayMs] runs Monday to Sunday; [weekChange] compares the
 * last 7 days with the 7 before and is null when those had nothing.
 */
data class WatchStats(
    val totalMs: Long,
    val movieMs: Long,
    val showMs: Long,
    val movies: Int,
    val shows: Int,
    val episodes: Int,
    val activeDays: Int,
    val weekChange: WeekChange?,
    val heat: List<HeatCell>,
    val weekdayMs: List<Long>,
    val top: List<TopTitle>,
    val recap: Recap,
)

const val HEAT_DAYS = 84
private const val TOP_TITLES = 5

/** The entries watched after the reset at [resetAtMs]; all of them when there was none. */
fun afterReset(items: List<HistoryItem>, resetAtMs: Long?): List<HistoryItem> =
    if (resetAtMs == null) items else items.filter { it.watchedAtMs > resetAtMs }

/** Time an entry counts for: its duration once completed, else its position; none when only marked. */
private fun watchedMs(item: HistoryItem): Long = when {
    // A marked entry counts no time even when completed, so it still adds to the title and episode
    // counts but not to totals or the heat map.
    item.markedManually -> 0L
    // A completed entry without a known duration falls through to its position.
    item.completed && item.durationMs > 0 -> item.durationMs
    else -> item.positionMs.coerceAtLeast(0L)
}

fun computeStats(
    items: List<HistoryItem>,
    now: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): WatchStats {
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val byDay = HashMap<LocalDate, Long>()
    val weekday = LongArray(7)
    for (item in items) {
        val ms = watchedMs(item)
        if (ms == 0L) continue
        val day = Instant.ofEpochMilli(item.watchedAtMs).atZone(zone).toLocalDate()
        byDay[day] = (byDay[day] ?: 0L) + ms
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday.
        weekday[day.dayOfWeek.value - 1] += ms
    }
    // Oldest first: the first cell is 83 days ago and the last is today.
    val days = (HEAT_DAYS - 1 downTo 0).map { today.minusDays(it.toLong()) }
    // Only days with an entry divide by max, and any such day makes it positive; with a 4 h
    // busiest day, a 1.5 h day gets ceil(1.5) = level 2.
    val max = days.maxOf { byDay[it] ?: 0L }
    // Levels 1..4 split the busiest day's time in quarters; a day with nothing is level 0.
    val heat = days.map { d -> byDay[d]?.let { HeatCell(it, ceil(4.0 * it / max).toInt()) } ?: HeatCell(null, 0) }
    // Both windows count today as day 0: lastWeek is today plus the six days before, and
    // weekBefore is the seven days before that.
    val lastWeek = (0L..6L).sumOf { byDay[today.minusDays(it)] ?: 0L }
    val weekBefore = (7L..13L).sumOf { byDay[today.minusDays(it)] ?: 0L }
    val weekChange = if (weekBefore == 0L) null else {
        // For example, 3 h against 2 h gives 50, UP 50, and 1 h against 3 h gives -66.7, rounded
        // to DOWN 67.
        val percent = ((lastWeek - weekBefore) * 100.0 / weekBefore).roundToInt()
        WeekChange(if (percent > 0) WeekDirection.UP else if (percent < 0) WeekDirection.DOWN else WeekDirection.SAME, abs(percent))
    }
    // Groups by provider and content id. A title's name is the group's first non-empty one, else
    // the last-watched content id, and titles with no counted time are dropped.
    val top = items.groupBy { it.providerId to it.contentId }.values
        .map { group ->
            val last = group.maxBy { it.watchedAtMs }
            TopTitle(group.firstOrNull { it.title.isNotEmpty() }?.title ?: last.contentId, last.posterUrl, last.isMovie, group.sumOf(::watchedMs), group.size)
        }
        .filter { it.watchedMs > 0 }
        .sortedByDescending { it.watchedMs }
        .take(TOP_TITLES)
    val movieMs = items.filter { it.isMovie }.sumOf(::watchedMs)
    val showMs = items.filterNot { it.isMovie }.sumOf(::watchedMs)
    val movies = items.filter { it.isMovie }.distinctBy { it.providerId to it.contentId }.size
    val shows = items.filterNot { it.isMovie }.distinctBy { it.providerId to it.contentId }.size
    val episodes = items.count { !it.isMovie }
    // On a tie maxBy keeps the earliest index, so Monday wins among equal days.
    val busiest = weekday.indices.maxBy { weekday[it] }
    val recap = Recap(
        heading = top.firstOrNull()?.let { "Your top title: ${it.title}" } ?: "Nothing watched yet",
        hours = String.format(Locale.US, "%.1f h", (movieMs + showMs) / 3_600_000.0),
        lines = buildList {
            add("$movies movies and $episodes episodes from $shows shows")
            if (weekday[busiest] > 0) add("You watch most on ${DayOfWeek.of(busiest + 1).getDisplayName(TextStyle.FULL, Locale.US)}s")
            weekChange?.let {
                val change = when (it.direction) {
                    WeekDirection.UP -> "${it.percent}% more than"
                    WeekDirection.DOWN -> "${it.percent}% less than"
                    WeekDirection.SAME -> "as much as"
                }
                add("This week: $change the week before")
            }
        },
    )
    return WatchStats(
        totalMs = movieMs + showMs,
        movieMs = movieMs,
        showMs = showMs,
        movies = movies,
        shows = shows,
        episodes = episodes,
        activeDays = byDay.size,
        weekChange = weekChange,
        heat = heat,
        weekdayMs = weekday.toList(),
        top = top,
        recap = recap,
    )
}
