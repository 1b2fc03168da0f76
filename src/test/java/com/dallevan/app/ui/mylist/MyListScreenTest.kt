/*
 * Renders MyListScreen in a 960×540 dp configuration against an emptied my-list repository and
 * checks its empty state. It then adds one title from outside the screen, which the screen must
 * pick up. Clicking that title's card must navigate to its detail route. Routes are collected in a
 * list, so the assertion also proves exactly one navigation happened.
 */
package com.dallevan.app.ui.mylist

import com.dallevan.app.FreshViewModelFactory
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.model.Content
import com.dallevan.app.data.model.ContentType
import com.dallevan.app.navigation.MangoRoutes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class MyListScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    @Test
    fun showsTheEmptyStateThenWhatWasToggledWhichOpensItsDetail() {
        val myList = ApplicationProvider.getApplicationContext<DalleVanApplication>().container.myListRepository
        // Clears titles left by earlier tests, which would otherwise hide the empty state.
        runBlocking { myList.clearAll() }
        val routes = mutableListOf<String>()
        // The screen's navigation callback appends each route it is given.
        compose.setContent { MyListScreen { routes += it } }
        compose.waitUntilExactlyOneExists(hasText("Your list is empty"), 10_000)

        // Toggling on an empty list adds the title; its providerId "stub" is the value carried
        // into the expected route.
        runBlocking { myList.toggle(Content("tt9100001", ContentType.MOVIE, "Harbor Lights", providerId = "stub")) }
        // The card is found by its content description, the title.
        compose.waitUntilExactlyOneExists(hasContentDescription("Harbor Lights"), 10_000)
        // Invokes the click action directly instead of a touch gesture.
        compose.onNodeWithContentDescription("Harbor Lights").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(listOf(MangoRoutes.detail("stub", ContentType.MOVIE, "tt9100001")), routes)
    }
}
