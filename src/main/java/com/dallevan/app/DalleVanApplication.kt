/*
 * Application that, on start, builds the shared AppContainer and starts two low-priority
 * background threads. One thread prepares work ahead of use: the sound player, a torrent storage
 * purge and the first cached hero images. The other waits before uploading pending crash reports
 * with a freshly checked session token. It also supplies Coil's app-wide image loader with bounded
 * memory and disk caches.
 */
package com.dallevan.app

import android.app.Application
import android.graphics.Bitmap
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.ImageRequest
import com.dallevan.app.data.crash.CrashReporter
import com.dallevan.app.ui.home.heroImages

class DalleVanApplication : Application(), ImageLoaderFactory {
    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        // Must be assigned before warmUp and sendCrashReports start, because both threads read
        // app.container.
        container = AppContainer(this)
        warmUp()
        sendCrashReports()
    }

    /** Uploads pending crash reports on a background thread after a startup delay. */
    private fun sendCrashReports() {
        val app = this
        Thread {
            // Any exception, including an interrupted sleep, is swallowed, so a failed upload
            // never crashes the process.
            runCatching {
                Thread.sleep(CRASH_REPORT_DELAY_MS)
                kotlinx.coroutines.runBlocking {
                    CrashReporter.sendPending(app, "https://tv-proxy.example") {
                        val repo = app.container.authRepository
                        // Yields the access token only when ensureFreshSession returns true;
                        // otherwise null.
                        if (repo.ensureFreshSession()) repo.getCurrentSession()?.accessToken else null
                    }
                }
            }
        }.apply {
            name = "mango-crash-reports"
            priority = Thread.MIN_PRIORITY
            // As a daemon, this thread does not keep the process's JVM alive while it sleeps or
            // uploads.
            isDaemon = true
            start()
        }
    }

    /**
     * Pre-warms expensive work on a background thread:
     *  - touches the UI sound player so it is constructed here;
     *  - purges stale torrent storage;
     *  - enqueues the first cached hero images into the image loader.
     */
    private fun warmUp() {
        val app = this
        Thread {
            // Each step has its own runCatching, so one failure does not skip the later steps.
            runCatching { app.container.uiSoundPlayer }
            runCatching { app.container.torrentStreamManager.purgeStaleStorage() }
            runCatching {
                val cached = kotlinx.coroutines.runBlocking {
                    app.container.homeCacheRepository.read()
                }
                // Only the pair's first component is used; a null cache enqueues nothing.
                cached?.first?.let { home ->
                    home.heroImages().take(HERO_WARM_IMAGES).forEach { img ->
                        coil.Coil.imageLoader(app).enqueue(
                            ImageRequest.Builder(app)
                                .data(img.url)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .build(),
                        )
                    }
                }
            }
        }.apply {
            name = "mango-warmup"
            priority = Thread.MIN_PRIORITY
            // Unlike the crash thread, this one is not a daemon.
            start()
        }
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .crossfade(150)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.35)
                    .build()
            }
            .diskCache {
                // For example, 3% of 1 GiB is about 31 MiB, which is raised to the 50 MiB floor.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.03)
                    .minimumMaxSizeBytes(50L * 1024 * 1024)
                    .maximumMaxSizeBytes(250L * 1024 * 1024)
                    .build()
            }
            .build()
    }
}

private const val CRASH_REPORT_DELAY_MS = 8_000L
private const val HERO_WARM_IMAGES = 3
