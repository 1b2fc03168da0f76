/*
 * Logs in to a BackendStub account, then sets a like while the backend answers 503. It expects a
 * local entry marked unsynced and nothing on the server. Once the outage ends, retryPending must
 * upload the like and mark the local entry synced. Setting the feedback to null must then remove
 * it both locally and on the server.
 */
package com.dallevan.app.data.feedback

import android.content.Context
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.stubs.backend.BackendStub
import com.dallevan.stubs.backend.feedbackOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeedbackRepositoryTest {
    private val stub = BackendStub().start()

    @After
    fun stop() = stub.stop()

    @Test
    fun aLikeMadeDuringAnOutageReachesTheBackendOnRetryAndClearingRemovesIt() = runBlocking {
        // Set before AuthRepository is built, so the repository talks to the stub.
        System.setProperty("dallevan.backendUrl", stub.baseUrl)
        stub.registerAccount("ann@example.com", "secret-pass")
        val context: Context = RuntimeEnvironment.getApplication()
        val auth = AuthRepository(context, DeviceIdentity(context))
        auth.login("ann@example.com", "secret-pass").getOrThrow()
        val repo = FeedbackRepository(context, auth)
        val target = FeedbackTarget(itemId = "tt1", title = "Heat", providerId = "cinemeta", type = ContentType.MOVIE)

        stub.outage = 503
        repo.set(target, Feedback.LIKE)
        // entries may emit before the write from set appears, so first waits for a map that
        // contains tt1.
        assertFalse(repo.entries.first { "tt1" in it }.getValue("tt1").synced)
        assertTrue(stub.feedbackOf("ann@example.com").isEmpty())

        stub.outage = null
        repo.retryPending()
        assertEquals("like", stub.feedbackOf("ann@example.com").single()["value"]!!.jsonPrimitive.content)
        // Waits until the entry reads as synced rather than checking the first emission.
        assertEquals(Feedback.LIKE, repo.entries.first { it["tt1"]?.synced == true }.getValue("tt1").feedback)

        // null clears the feedback.
        repo.set(target, null)
        assertTrue(repo.entries.first { it.isEmpty() }.isEmpty())
        // No retryPending call comes before this check, so the delete is expected to reach the
        // backend during set itself.
        assertTrue(stub.feedbackOf("ann@example.com").isEmpty())
    }
}
