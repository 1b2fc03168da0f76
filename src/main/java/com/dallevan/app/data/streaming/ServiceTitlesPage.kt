package com.dallevan.app.data.streaming

import com.dallevan.app.data.model.Content

/**
 * One page of titles from a streaming service, as read by [StreamingTitlesRepository].
 *
 * [available] is false when the backend reports the service as unavailable, or when
 * the session isn't usable or the request failed.
 */
class ServiceTitlesPage(val available: Boolean, val items: List<Content>, val totalPages: Int)
