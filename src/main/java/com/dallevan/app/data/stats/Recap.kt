package com.dallevan.app.data.stats

/** The headline recap card: a highlight “heading”, the hours stat, and insight lines. */
data class Recap(val heading: String, val hours: String, val lines: List<String>)
