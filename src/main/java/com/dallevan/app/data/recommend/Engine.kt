package com.dallevan.app.data.recommend

import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.provider.CatalogProvider
import com.dallevan.app.data.provider.loadDetails

/** Picks on one page. */
private const val PICK_LIMIT = 20

/** Uncached candidate features fetched per run; the rest wait for a later run. */
private const val FETCH_LIMIT = 60

/** Points per signal, as the recommendations settings count them. */
private fun weightOf(kind: SignalKind): Double = when (kind) {
    SignalKind.LIKE -> 5.0
    SignalKind.DISLIKE -> -5.0
    SignalKind.COMPLETED -> 2.0
    SignalKind.WATCHLIST -> 1.0
}

/**
 * One interaction per input: a rating wins over the list, a finished title over a saved one,
 * so no title is counted twice. Inputs with no signal are dropped.
 */
fun interactionsOf(inputs: List<InteractionInput>): List<Interaction> = inputs.mapNotNull { input ->
    val kind = when {
        input.feedback == Feedback.LIKE -> SignalKind.LIKE
        input.feedback == Feedback.DISLIKE -> SignalKind.DISLIKE
        input.completed -> SignalKind.COMPLETED
        input.inWatchlist -> SignalKind.WATCHLIST
        else -> return@mapNotNull null
    }
    Interaction(input.id, input.title, kind, weightOf(kind))
}

/** The genres, directors and cast of [ref], read from the first provider that details it. */
suspend fun fetchMovieFeatures(providers: List<CatalogProvider>, ref: MovieRef): Features? {
    val content = loadDetails(providers, ref.providerId ?: "", ref.type ?: ContentType.MOVIE, ref.id)
        ?: return null
    return Features(genres = content.genres.map { it.name }, directors = content.directors, cast = content.cast)
}

/**
 * Ranks [EngineInput.pool] against the preferences built from the interactions' features.
 * Without any preference or scorable candidate the best-rated titles come back as [EngineResult.Popular].
 */
suspend fun recommend(input: EngineInput): EngineResult {
    val pool = input.pool.filter { it.id !in input.excludeIds }
    val refs = input.interactions.map { input.interactionRefs[it.id] ?: MovieRef(it.id) }.distinctBy { it.id }
    val prefs = buildPreferences(input.interactions, input.loadFeatures(refs, null))
    val scored = if (CATEGORIES.none { prefs.has(it) }) emptyList() else {
        val features = input.loadFeatures(pool.map { MovieRef(it.id, it.providerId, it.type) }, FETCH_LIMIT)
        pool.mapNotNull { c ->
            val f = features[c.id] ?: return@mapNotNull null
            val score = scoreCandidate(f, prefs)?.score?.takeIf { it > 0 } ?: return@mapNotNull null
            ScoredCandidate(c.id, c, score, sourcesOf(f, prefs), f.genres.maxByOrNull { prefs.genre[it] ?: 0.0 })
        }.sortedByDescending { it.score }
    }
    if (scored.isEmpty()) {
        return EngineResult.Popular(
            pool.sortedByDescending { it.rating ?: 0.0 }.take(PICK_LIMIT).map { Picked(it.id, null, null) },
        )
    }
    val diversified = diversify(scored, limit = PICK_LIMIT * 2)
    val credited = diversified.associate { it.pick.id to it.source }
    val positive = prefs.genre.filterValues { it > 0 }
    val shares = positive.mapValues { it.value / positive.values.sum() }
    val page = compose(diversified.map { it.pick }, PICK_LIMIT, shares, previous = input.previousShown, seed = input.seed)
    return EngineResult.Personal(page.map { Picked(it.id, it.score, credited[it.id]?.let(::reasonOf)) })
}

/** The liked, finished or saved titles behind [features]' matches, strongest first. */
private fun sourcesOf(features: Features, prefs: Preferences): List<Source> {
    val amounts = LinkedHashMap<Source, Double>()
    for (cat in CATEGORIES) for (label in features.list(cat)) {
        for (c in prefs.contributions[contributionKey(cat, label)].orEmpty()) {
            if (c.amount <= 0) continue
            val source = Source(c.id, c.title, c.kind)
            amounts[source] = (amounts[source] ?: 0.0) + c.amount
        }
    }
    return amounts.entries.sortedByDescending { it.value }.map { it.key }
}

private fun reasonOf(source: Source): String = when (source.kind) {
    SignalKind.COMPLETED -> "Because you watched ${source.title}"
    SignalKind.WATCHLIST -> "Because ${source.title} is on your list"
    else -> "Because you liked ${source.title}"
}
