package com.dallevan.app.ui.sources

/** Sort mode for the source list; [next] cycles through the entries in order. */
enum class SourceSort(val label: String) {
    QUALITY("Quality"),
    SEEDERS("Seeders"),
    SIZE("Size");

    /**
     * The modulo wraps the last entry back to the first, so cycling never runs past the end.
     */
    fun next(): SourceSort = entries[(ordinal + 1) % entries.size]
}
