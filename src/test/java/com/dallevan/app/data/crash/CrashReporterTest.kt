/*
 * Checks that CrashReporter, once installed, turns an uncaught exception into one report file
 * under crash-reports in filesDir. The file must stay there while the backend answers 503 and be
 * deleted after a successful send, which the stub records. The default handler found at
 * construction is put back after the test.
 */
package com.dallevan.app.data.crash

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dallevan.stubs.backend.BackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CrashReporterTest {
    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val previous = Thread.getDefaultUncaughtExceptionHandler()

    @After fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previous)
        stub.stop()
    }

    @Test
    fun crashIsSavedKeptOnServerErrorAndSentLater() = runBlocking<Unit> {
        // Stands in for the platform's handler, which would end the process.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // install replaces the default handler, and the next line reaches the replacement through
        // getDefaultUncaughtExceptionHandler.
        CrashReporter.install(context)
        // Calling the handler directly, instead of throwing, keeps the test thread alive and lets
        // the report file be checked straight away.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val dir = File(context.filesDir, "crash-reports")
        assertEquals(1, dir.listFiles()!!.size)

        stub.outage = 503
        // With the backend failing, the report must be kept for a later attempt, so the count
        // stays at one.
        CrashReporter.sendPending(context, "https://tv-proxy.example") { null }
        assertEquals(1, dir.listFiles()!!.size)

        stub.outage = null
        CrashReporter.sendPending(context, "https://tv-proxy.example") { null }
        assertEquals(0, dir.listFiles()!!.size)
        // single() also asserts that exactly one report reached the backend.
        assertTrue(stub.crashReports.single()["exceptionClass"].toString().contains("boom"))
    }
}
