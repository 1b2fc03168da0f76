package com.dallevan.app.data.crash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import com.dallevan.app.data.network.AccountApiHttpClient
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The TV client's automatic error reporting — it saves the crashes and the "app died"
 * events, and sends them to the server's /crash-reports endpoint.
 *
 * Two sources:
 *  - real crashes (JVM exceptions) — caught by the default UncaughtExceptionHandler;
 *  - exit events — the ApplicationExitInfo API (Android R+), which makes native crashes,
 *    ANRs and other process deaths visible afterwards.
 * The reports are saved into a small directory, and sendPending tries to send them
 * (on a network error the report stays for the next time).
 * Swallows every error by its own: reporting must NEVER turn into a new crash.
 */
object CrashReporter {

    private const val DIR = "crash-reports"
    private const val PREFS = "crash_reporter"
    private const val LAST_EXIT_KEY = "last_exit_timestamp"
    private const val MAX_FILES = 5
    private const val MAX_TRACE = 16_000
    private const val PLATFORM = "fire_tv"
    private val json = Json { ignoreUnknownKeys = true }

    /** Installs the crash handler. */
    fun install(context: Context) {
        // The application context keeps the process-wide handler from holding an Activity.
        val appCtx = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { save(appCtx, fromThrowable(thread, error)) }
            // Hand the crash on to the previous handler, or end the process ourselves — the crash is never swallowed.
            if (previous != null) previous.uncaughtException(thread, error)
            else {
                // exitProcess only runs if killProcess has not already ended the process.
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
    }

    /**
     * Collects the system's exit reasons (Android R+), then sends the saved reports out.
     * A 2xx or 4xx answer (except 429) deletes the report and the next one goes — a
     * rejection does not get better from a retry. A network error, 5xx or 429 stops the
     * sending: the remaining reports stay for a later call.
     */
    suspend fun sendPending(
        context: Context,
        baseUrl: String,
        accessToken: suspend () -> String?,
    ) = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { collectExitReasons(context) }
        }
        val dir = File(context.filesDir, DIR)
        // Names start with the save time in milliseconds, so sorting by name sends the oldest
        // first, as long as the timestamps have the same digit count.
        val files = dir.listFiles()?.sortedBy { it.name } ?: return@withContext
        if (files.isEmpty()) return@withContext
        // The token is fetched once for the whole batch. If it is null or the call fails, requests
        // go out without Authorization.
        val token = runCatching { accessToken() }.getOrNull()
        for (file in files) {
            val text = runCatching { file.readText() }.getOrNull()
            // An unreadable file is dropped so it cannot block every later report in the queue.
            if (text == null) { file.delete(); continue }
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/crash-reports")
                .post(text.toRequestBody("application/json".toMediaType()))
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .build()
            val code = runCatching {
                AccountApiHttpClient.client.newCall(request).execute().use { it.code }
            }.getOrNull() ?: return@withContext  // hálózat — marad, majd legközelebb
            if (code in 200..499 && code != 429) file.delete()  // elfogadva vagy érvénytelen
            else return@withContext  // 5xx/429 — próbáljuk majd újra
        }
    }

    private fun fromThrowable(thread: Thread, error: Throwable): CrashReport {
        val sw = StringWriter()
        error.printStackTrace(PrintWriter(sw))
        return report(
            kind = "crash",
            exceptionClass = error.toString().take(500),
            stackTrace = "Thread: ${thread.name}\n$sw",
            happenedAtMillis = System.currentTimeMillis(),
        )
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun collectExitReasons(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastTs = prefs.getLong(LAST_EXIT_KEY, 0L)
        val am = context.getSystemService(ActivityManager::class.java) ?: return
        var newestTs = lastTs
        // Only the 10 most recent exits are read. Older exits since the last call are never
        // reported.
        for (info in am.getHistoricalProcessExitReasons(context.packageName, 0, 10)) {
            // LAST_EXIT_KEY is a high-water mark: an exit event is reported once, only if it is
            // newer than the last stored one.
            if (info.timestamp <= lastTs) continue
            newestTs = max(newestTs, info.timestamp)
            // A lower importance value means more prominent, so this is true for visible and
            // foreground processes.
            val foreground = info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
            val kind = when (info.reason) {
                ApplicationExitInfo.REASON_ANR -> "anr"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
                // A background kill for low memory is normal process management and is not
                // reported.
                ApplicationExitInfo.REASON_LOW_MEMORY ->
                    if (foreground) "low_memory" else null
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "other_exit"
                ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "other_exit"
                ApplicationExitInfo.REASON_SIGNALED -> if (foreground) "other_exit" else null
                else -> null
            }
            if (kind == null) continue
            val stack = buildString {
                appendLine("Exit reason: ${reasonName(info.reason)}")
                appendLine("On screen: $foreground (importance ${info.importance})")
                appendLine("Memory: PSS ${info.pss} kB, RSS ${info.rss} kB")
                appendLine("Status: ${info.status}")
                appendLine("Reported on the next start (the version that closed may be older than the one reporting).")
                readTrace(info)?.let { append('\n').append(it) }
            }
            save(context, report(kind, info.description?.take(500), stack, info.timestamp))
        }
        // This is stored only after the loop. If a save throws first, no mark is written, and
        // events already saved are saved again on the next call.
        prefs.edit().putLong(LAST_EXIT_KEY, newestTs).apply()
    }

    /** A rendszer trace-e; csak akkor küldjük, ha olvasható szöveg (ne mérgezzük a riportokat). */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun readTrace(info: ApplicationExitInfo): String? {
        val text = runCatching {
            info.traceInputStream?.use { stream ->
                // Reads at most 64 KiB of the trace.
                val buffer = ByteArray(65_536)
                var length = 0
                while (length < buffer.size) {
                    val read = stream.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                String(buffer, 0, length, Charsets.UTF_8)
            }
        }.getOrNull() ?: return null
        val printable = text.count { it == '\n' || it == '\t' || it.code in 32..126 }
        // At least 90% of the characters must be newline, tab or printable ASCII. A
        // 1,000-character trace needs 900 of them. An empty trace also gets the placeholder.
        return if (text.isEmpty() || printable < text.length * 0.9) {
            "(the system's trace is binary and was left out)"
        } else text
    }

    private fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "not responding (ANR)"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory"
        ApplicationExitInfo.REASON_SIGNALED -> "signalled"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive resource use"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialisation failure"
        else -> "reason $reason"
    }

    private fun report(
        kind: String,
        exceptionClass: String?,
        stackTrace: String,
        happenedAtMillis: Long,
    ) = CrashReport(
        platform = PLATFORM,
        appVersion = "0.7.1",
        deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(120),
        osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        kind = kind,
        exceptionClass = exceptionClass,
        stackTrace = stackTrace.take(MAX_TRACE),
        occurredAt = isoUtc(happenedAtMillis),
    )

    private fun save(context: Context, report: CrashReport) {
        val dir = File(context.filesDir, DIR)
        dir.mkdirs()
        // Korlát: a legrégebbiek kiszorulnak.
        val existing = dir.listFiles()?.sortedBy { it.name } ?: emptyList()
        // Keeps only the newest MAX_FILES - 1 files, so that the new one brings the total to
        // MAX_FILES. For example, with 7 files present, the 3 oldest are deleted, 4 remain, and 5
        // exist after the write.
        existing.take(maxOf(0, existing.size - (MAX_FILES - 1))).forEach { it.delete() }
        // The name uses the save time, not the event time. Exit events are queued in the order
        // they are collected; a name already taken in the same millisecond moves on to the next.
        var at = System.currentTimeMillis()
        while (File(dir, "$at-${report.kind}.json").exists()) at++
        File(dir, "$at-${report.kind}.json")
            .writeText(json.encodeToString(report))
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
     * crashes can be saved from any thread.
     */
    private fun isoUtc(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))
}
