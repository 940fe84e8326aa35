/*
 * Stores a view model and navigation controller, then draws HomeObj_Screen with them each time it
 * is invoked with an animation scope and back stack entry.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.HomeObject.view.HomeObj_Screen

class HomeObjScreenContent(
    private val globalViewModel: GlobalViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The stored values are the screen's only inputs here; scope and backStackEntry are left
        // out of the call.
        HomeObj_Screen(globalViewModel, navController)
    }
}
