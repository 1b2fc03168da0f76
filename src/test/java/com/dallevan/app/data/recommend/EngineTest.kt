/*
 * Runs recommend over a fixed pool of five candidates and an in-memory feature map. loadFeatures
 * resolves only ids that are in the map, so "unknown" never gets features. With one like and one
 * dislike, the result must be Personal and ranked by features shared with the liked title. With no
 * feedback at all, it must fall back to Popular.
 */
package com.dallevan.app.data.recommend

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest {
    private val features = mapOf(
        "liked" to Features(genres = listOf("Action", "Thriller"), cast = listOf("Ann")),
        "disliked" to Features(genres = listOf("Romance")),
        "action" to Features(genres = listOf("Action"), cast = listOf("Ann")),
        "thriller" to Features(genres = listOf("Thriller")),
        "romance" to Features(genres = listOf("Romance")),
    )

    /**
     * "liked" is excluded even though it is in the pool, and every candidate has a rating of 7.0,
     * so ratings do not separate them.
     */
    private fun input(interactions: List<Interaction>) = EngineInput(
        interactions = interactions,
        excludeIds = setOf("liked"),
        pool = listOf("romance", "thriller", "action", "liked", "unknown").map { Candidate(it, it, rating = 7.0) },
        interactionRefs = emptyMap(),
        loadFeatures = { refs, _ -> refs.mapNotNull { r -> features[r.id]?.let { r.id to it } }.toMap() },
    )

    @Test
    fun ranksCandidatesByLikedFeaturesAndDropsDislikedOnes() = runBlocking {
        val interactions = interactionsOf(
            listOf(
                InteractionInput("liked", "Heat", feedback = Feedback.LIKE, inWatchlist = true),
                InteractionInput("disliked", "Notebook", feedback = Feedback.DISLIKE),
            ),
        )
        val result = recommend(input(interactions))

        assertTrue(result is EngineResult.Personal)
        // action shares the genre Action and the cast member with liked, so it ranks above
        // thriller, which shares one genre. romance matches the disliked genre and is dropped,
        // unknown has no features, and liked is excluded.
        assertEquals(listOf("action", "thriller"), result.items.map { it.id })
        assertEquals("Because you liked Heat", result.items.first().reason)
    }

    @Test
    fun withoutSignalsTheBestRatedComeBackAsPopular() = runBlocking {
        val result = recommend(input(interactionsOf(listOf(InteractionInput("liked", "Heat")))))

        assertTrue(result is EngineResult.Popular)
        // Four items: the pool of five minus the excluded "liked".
        assertEquals(4, result.items.size)
    }
}
