package com.dallevan.app.ui.home

/** Cap on the hero carousel pool. */
private const val HERO_POOL_SIZE = 10

/** Debounce before the Picked-for-you result is recomputed. */
private const val PICKED_DEBOUNCE_MS = 1200L
