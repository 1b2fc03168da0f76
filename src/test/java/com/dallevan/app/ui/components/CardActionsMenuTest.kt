package com.dallevan.app.ui.components

import com.dallevan.app.FreshViewModelFactory
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.data.auth.AuthRepository
import com.dallevan.app.data.auth.DeviceIdentity
import com.dallevan.app.data.auth.GuestGate
import com.dallevan.app.data.feedback.FeedbackRepository
import com.dallevan.app.data.history.ContinueWatchingRepository
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.data.plus.PlusRepository
import com.dallevan.app.data.profile.ProfileRepository
import com.dallevan.app.data.provider.MyListRepository
import com.dallevan.app.data.recommend.PickedStateRepository
import com.dallevan.app.data.sync.ContinueWatchingSyncRepository
import com.dallevan.app.data.sync.FirstSyncState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CardActionsMenuTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    @Test
    fun longPressOpensTheMenuWhichAddsToMyListAndGivesFocusBack() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val auth = AuthRepository(context, DeviceIdentity(context))
        val myList = MyListRepository(context)
        val menu = CardActionsMenuState()
        val cardRequester = FocusRequester()
        val heat = Content(id = "tt1", type = ContentType.MOVIE, title = "Heat", providerId = "cinemeta")
        compose.setContent {
            CompositionLocalProvider(LocalCardActionsMenu provides menu) {
                Box {
                    ContentCard(content = heat, onClick = {}, requester = cardRequester)
                    CardActionsMenuOverlay(
                        state = menu,
                        myList = myList,
                        continueWatchingSync = ContinueWatchingSyncRepository(auth, ContinueWatchingRepository(context), FirstSyncState(context)),
                        gate = GuestGate(auth),
                        feedbackRepo = FeedbackRepository(context, auth),
                        plusRepo = PlusRepository(context, auth),
                        pickedReminders = PickedStateRepository(context, auth, ProfileRepository(context, auth)),
                        onOpenRoute = {},
                        resolvePlayRoute = { "sources" },
                    )
                }
            }
        }
        compose.runOnIdle { cardRequester.requestFocus() }

        compose.onRoot().performKeyInput {
            keyDown(Key.DirectionCenter)
            advanceEventTime(700)
            keyUp(Key.DirectionCenter)
        }
        compose.onNodeWithText("Play").assertIsFocused()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        compose.onNodeWithText("Add to My List").assertIsFocused()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }

        runBlocking { withTimeout(5_000) { myList.items.first { list -> list.any { it.id == "tt1" } } } }
        compose.onNodeWithText("Add to My List").assertDoesNotExist()
        compose.onNodeWithContentDescription("Heat").assertIsFocused()
    }
}
