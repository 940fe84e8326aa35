/*
 * Holds a view model and navigation controller from construction and, when invoked with an
 * animation scope and back stack entry, renders HomeObjProtect_Screen with the stored pair.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.HomeObject.view.HomeObjProtect_Screen

class HomeObjProtectScreenContent(
    private val globalViewModel: GlobalViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The screen gets just the stored view model and controller, so neither the scope nor the
        // entry affects it.
        HomeObjProtect_Screen(globalViewModel, navController)
    }
}
