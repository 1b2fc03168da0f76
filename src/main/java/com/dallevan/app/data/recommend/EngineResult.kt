package com.dallevan.app.data.recommend

/** Which composite a result came from. */
public sealed interface EngineResult {
    /**
     * Both variants carry items, so callers can read them without matching the variant.
     */
    public val items: List<Picked>
    public data class Personal(override val items: List<Picked>) : EngineResult
    public data class Popular(override val items: List<Picked>) : EngineResult
}
