/*
 * Binds a shared view model and navigation controller once at construction, then renders
 * HomeObjHistory_Screen with them whenever invoked with an animation scope and back stack entry.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.HomeObject.view.HomeObjHistory_Screen

class HomeObjHistoryScreenContent(
    private val globalViewModel: GlobalViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Only the two stored constructor values reach the screen; scope and backStackEntry are
        // not passed on.
        HomeObjHistory_Screen(globalViewModel, navController)
    }
}
