package com.dallevan.app

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ApplicationProvider
import com.dallevan.app.ui.components.ArcLogo
import com.dallevan.app.ui.home.STREAMING_LOGOS
import android.content.Context
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcesTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val viewModels = FreshViewModelFactory()

    @Test
    fun drawablesLoadThroughGeneratedR() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        STREAMING_LOGOS.values.forEach { assertNotNull(context.getDrawable(it)) }
        compose.setContent { ArcLogo() }
        compose.onNodeWithContentDescription("Arc TV").assertIsDisplayed()
    }
}
