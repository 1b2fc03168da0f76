package com.dallevan.app.data.streaming

import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.network.StreamingTitleDto
import com.dallevan.app.data.network.StreamingTitlesApiClient
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Reads one page of a service's catalog from the backend and maps it to the app's
 * [Content] domain type. The region sent is the device's country code.
 */
class StreamingTitlesRepository(
    private val authRepository: AuthRepository,
) {
    private val apiClient = StreamingTitlesApiClient("https://streaming-api.example")

    /**
     * See [ServiceTitlesPage]. Returns [NOT_AVAILABLE] when there is no usable session
     * or when the request or its mapping fails; cancellation is rethrown.
     */
    suspend fun page(service: String, type: ContentType, page: Int, providerId: String): ServiceTitlesPage {
        // A false result returns NOT_AVAILABLE before any request is made.
        if (!authRepository.ensureFreshSession()) return NOT_AVAILABLE
        val accessToken = authRepository.getCurrentSession()?.accessToken ?: return NOT_AVAILABLE
        return try {
            // The region comes from the default locale at call time; for example, en-GB sends GB,
            // and a locale without a country sends US.
            val raw = apiClient.getTitles(
                accessToken = accessToken,
                service = service,
                isTvShow = type == ContentType.TV_SHOW,
                page = page,
                region = regionOf(Locale.getDefault()),
            )
            ServiceTitlesPage(
                available = raw.available,
                items = raw.items.mapNotNull { it.toContent(providerId) },
                totalPages = raw.totalPages,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            NOT_AVAILABLE
        }
    }

    private companion object {
        /**
         * One shared value is used for every failure path.
         */
        val NOT_AVAILABLE = ServiceTitlesPage(available = false, items = emptyList(), totalPages = 0)
    }
}

/**
 * The locale's two-letter country code in upper case, or `US` when the locale
 * carries no such code.
 */
fun regionOf(locale: Locale): String = locale.country.takeIf { it.length == 2 }?.uppercase() ?: "US"

/**
 * Maps a backend title to [Content]; titles whose type is neither a movie nor a
 * TV show are dropped.
 */
fun StreamingTitleDto.toContent(providerId: String): Content? {
    val contentType = when (type) {
        "MOVIE" -> ContentType.MOVIE
        "TV_SHOW" -> ContentType.TV_SHOW
        else -> return null
    }
    return Content(
        id = imdbId,
        type = contentType,
        title = title,
        description = overview,
        posterUrl = poster,
        backdropUrl = backdrop,
        year = year,
        rating = rating,
        providerId = providerId,
    )
}
