package com.dallevan.app.data.addon

/**
 * Thrown when an addon server answers with an unexpected HTTP status. The [status] is kept so
 * callers can tell failures apart.
 */
class AddonHttpException(val status: Int, url: String) : IllegalStateException("HTTP $status from $url")
