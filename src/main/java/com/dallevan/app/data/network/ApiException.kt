package com.dallevan.app.data.network

/** A backend call answered with a non-2xx HTTP [code]. */
class ApiException(val code: Int, message: String) : Exception(message)
