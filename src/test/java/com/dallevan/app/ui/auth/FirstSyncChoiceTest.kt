/*
 * Tests the choice offered when a guest who already has local data signs in with a password to an
 * account that holds data of its own. signInAndChoose seeds the stub account with one add-on and
 * one like, and seeds the device with the stub add-on and a Continue Watching entry. It then
 * drives PasswordAuthScreen, taps the chosen option and waits for the signed-in callback. "Sync
 * This Device's Data" must keep both add-ons, with the account's first, and upload the local
 * Continue Watching entry. "Start Fresh" must leave only the account's add-on and like on both
 * sides. tearDown signs out through the shared app container before stopping both stubs.
 */
package com.dallevan.app.ui.auth

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.FreshViewModelFactory
import com.dallevan.app.data.history.ContinueWatchingEntry
import com.dallevan.app.data.model.AddonManifest
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.model.InstalledAddon
import com.dallevan.app.data.network.FeedbackDto
import com.dallevan.app.data.network.PlaybackProgressApiClient
import com.dallevan.app.data.recommend.Feedback
import com.dallevan.stubs.addon.AddonStub
import com.dallevan.stubs.backend.BackendStub
import com.dallevan.stubs.backend.addonsOf
import com.dallevan.stubs.backend.feedbackOf
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FirstSyncChoiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    /**
     * The backend URL property is set while the test instance is built, before any test body
     * touches the container's clients.
     */
    private val stub = BackendStub().start().also { System.setProperty("dallevan.backendUrl", it.baseUrl) }
    private val addonStub = AddonStub()
    private val app = ApplicationProvider.getApplicationContext<DalleVanApplication>()
    private val container = app.container
    /**
     * Stands for the account's add-on. It is only placed in the stub's stored list and then
     * compared in the assertions.
     */
    private val accountAddon = "http://127.0.0.1:9/account/manifest.json"
    /**
     * Set by the screen's signed-in callback. signInAndChoose polls it to know the flow has
     * finished.
     */
    private var signedIn = false
    private var scenario: ActivityScenario<ComponentActivity>? = null

    @After fun tearDown() {
        scenario?.close()
        // Signing out clears the session held by the shared application container so the next test
        // starts as a guest. This runs before the stubs stop.
        runBlocking { container.accountSwitchCoordinator.signOut() }
        addonStub.stop()
        stub.stop()
    }

    /**
     * Fires the node's OnClick semantics action rather than a touch. onNodeWithText fails unless
     * exactly one node carries the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * A guest with the stub add-on and a title in Continue Watching signs in with a password to an
     * account holding another add-on and a like (as another device left them), and picks [choice].
     */
    private fun signInAndChoose(choice: String) {
        stub.registerAccount("tv@home.test", "secret-pass")
        // Each stored entry pairs the add-on with a sortOrder. stubAddons reads the
        // addon.manifestUrl of each entry back.
        stub.addonsOf("tv@home.test") += buildJsonObject {
            put("addon", Json.encodeToJsonElement(InstalledAddon(accountAddon, AddonManifest("account", "Account Add-on"))))
            put("sortOrder", 0)
        }
        stub.feedbackOf("tv@home.test") += Json.encodeToJsonElement(FeedbackDto("tt7", "like", "Ronin", at = "2026-01-02T00:00:00.000Z")).jsonObject
        runBlocking {
            container.addonRepository.install(addonStub.manifestUrl)
            // 5,000 ms into a 60,000 ms title, so the entry is partly watched.
            container.continueWatchingRepository.upsert(
                ContinueWatchingEntry("cinemeta", "tt3", ContentType.MOVIE, "Alien", positionMs = 5_000, durationMs = 60_000, updatedAtMs = 1_767_225_600_000),
            )
        }
        scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            // The viewModel initializer builds the view model from this test's application and the
            // saved-state handle that Compose provides.
            it.setContent { PasswordAuthScreen({ signedIn = true }, viewModel { PasswordAuthViewModel(app, createSavedStateHandle()) }) }
        }
        compose.onNodeWithText("Email").performTextReplacement("tv@home.test")
        compose.onNodeWithText("Password").performTextReplacement("secret-pass")
        click("Sign In")
        // The choice only appears once the sign-in finds data on both sides. The wait requires
        // exactly one matching node.
        compose.waitUntilExactlyOneExists(hasText(choice), 10_000)
        click(choice)
        // Each poll advances the paused main looper by one second of virtual time so that
        // view-model work posted there runs. The wait ends when the callback has set signedIn.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); signedIn }
    }

    /**
     * A set is used, so the server's order of add-ons is not compared, only which manifest URLs
     * are stored.
     */
    private fun stubAddons() = stub.addonsOf("tv@home.test").map { it["addon"]!!.jsonObject["manifestUrl"]!!.jsonPrimitive.content }.toSet()

    private fun stubContinueWatching() = runBlocking {
        // Reads the server's Continue Watching content ids using the current session's access
        // token, so it must be called after sign-in.
        PlaybackProgressApiClient("https://api.streaming.example").getContinueWatching(container.authRepository.getCurrentSession()!!.accessToken).items.map { it.contentId }
    }

    @Test
    fun syncKeepsThisDevicesAddonAndContinueWatchingWithTheAccounts() {
        signInAndChoose("Sync This Device's Data")
        runBlocking {
            withTimeout(10_000) {
                // first suspends until the installed list equals exactly the account's add-on
                // followed by the local one. The surrounding withTimeout caps the wait for both
                // flows at 10 seconds.
                container.addonRepository.installedAddons.first { list -> list.map { it.manifestUrl } == listOf(accountAddon, addonStub.manifestUrl) }
                container.continueWatchingRepository.entries.first { list -> list.map { it.contentId } == listOf("tt3") }
            }
        }
        assertEquals(setOf(accountAddon, addonStub.manifestUrl), stubAddons())
        assertEquals(listOf("tt3"), stubContinueWatching())
    }

    @Test
    fun startFreshTakesOnlyTheAccountsDataAndItsLikeComesDown() {
        signInAndChoose("Start Fresh")
        runBlocking {
            withTimeout(10_000) {
                container.addonRepository.installedAddons.first { list -> list.map { it.manifestUrl } == listOf(accountAddon) }
                // Start Fresh must also remove the Continue Watching entry created on this device
                // before sign-in.
                container.continueWatchingRepository.entries.first { it.isEmpty() }
                // The like that existed only on the server must arrive in the local feedback store
                // as LIKE for tt7.
                container.feedbackRepository.entries.first { it["tt7"]?.feedback == Feedback.LIKE }
            }
        }
        assertEquals(setOf(accountAddon), stubAddons())
        assertEquals(emptyList<String>(), stubContinueWatching())
    }
}
