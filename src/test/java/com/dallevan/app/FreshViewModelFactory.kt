package com.dallevan.app

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric gives each test a new Application, but androidx keeps the first one in
 * AndroidViewModelFactory's static instance; cleared before each test so `viewModel()` builds
 * view models over this test's application and container, as on a device.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
    }
}
