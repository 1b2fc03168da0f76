package com.dallevan.app.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import com.dallevan.app.AppContainer
import com.dallevan.app.data.model.Content
import com.dallevan.app.ui.browse.BrowseAction
import java.util.WeakHashMap

/** What MangoNavHost hands its graph: the gated navigator, the stack-clearing one and the play-route resolver. */
internal class HostNavigation(
    val navigateTo: (String) -> Unit,
    val navigateClearingBackStack: (String) -> Unit,
    val resolvePlayRoute: (Content) -> String,
)

/** MangoNavHost's navigation per live NavController; MangoNavGraph records it. */
private val hostNavigations = WeakHashMap<NavController, HostNavigation>()

internal var NavController.hostNavigation: HostNavigation
    get() = hostNavigations.getValue(this)
    set(value) {
        hostNavigations[this] = value
    }

/**
 * A screen's navigator: opens a route through MangoNavHost's navigateTo, so kids profiles stay
 * out of settings and guests are asked to sign in first where a route needs an account.
 */
@Suppress("UNUSED_PARAMETER")
internal class MangoRouteAction(
    private val container: AppContainer,
    private val navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>,
) : (String) -> Unit {
    override fun invoke(route: String) {
        // The avatar and Settings' Profiles row ask for a pick; without it the profile gate sends
        // the picker straight back Home.
        if (route == "profiles") container.profileRepository.askPick()
        navController.hostNavigation.navigateTo(route)
    }
}

/** A browse screen's action (the route it opens), taken like any screen's navigation. */
internal fun handleBrowseAction(
    container: AppContainer,
    navController: NavHostController,
    signInReturn: MutableState<SignInReturn?>,
    action: BrowseAction,
) {
    MangoRouteAction(container, navController, signInReturn)(action)
}
