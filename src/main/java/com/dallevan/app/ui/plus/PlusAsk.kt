package com.dallevan.app.ui.plus

/** One nudge: a benefit line + the calm "free stays free" reassurance. */
data class PlusAsk(val headline: String, val subline: String)
