/*
 * Holds a week-over-week direction and a whole-number percent.
 */
package com.dallevan.app.data.stats

data class WeekChange(val direction: WeekDirection, val percent: Int)
