package com.dallevan.app.data.recommend

/** Explicit feedback, serialized over the wire as its [wire] name. */
public enum class Feedback(public val wire: String) {
    LIKE("like"),
    DISLIKE("dislike");

    public companion object {
        /**
         * Exact, case-sensitive match; unknown values give null instead of throwing.
         */
        public fun fromWire(value: String): Feedback? = entries.firstOrNull { it.wire == value }
    }
}
