package com.dallevan.app.data.network

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

/**
 * The one HTTP client every backend call goes through. When the system property
 * `dallevan.backendUrl` is set (for example http://127.0.0.1:8080), requests to the backend
 * hosts the code names are sent to that base instead; the URLs in the code stay the defaults.
 */
object AccountApiHttpClient {
    private val BACKEND_HOSTS = setOf(
        "tv-proxy.example", "streaming-api.example", "api.streaming.example", "streaming-backend.example",
    )

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            // Read per request, so a test can point the app at a stub started later.
            val base = System.getProperty("dallevan.backendUrl")?.toHttpUrlOrNull()
            if (base == null || request.url.host !in BACKEND_HOSTS) return@addInterceptor chain.proceed(request)
            val url = request.url.newBuilder()
                .scheme(base.scheme)
                .host(base.host)
                .port(base.port)
                .encodedPath(base.encodedPath.trimEnd('/') + request.url.encodedPath)
                .build()
            chain.proceed(request.newBuilder().url(url).build())
        }
        .build()
}
