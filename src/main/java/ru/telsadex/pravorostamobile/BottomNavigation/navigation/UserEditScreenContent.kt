/*
 * Stores a view model and navigation controller, then composes UserEdit_Screen with them each time
 * it is invoked with an animation scope and back stack entry.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.User.view.UserEdit_Screen

class UserEditScreenContent(
    private val globalViewModel: GlobalViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Only the stored view model and controller are forwarded; the scope and entry passed to
        // invoke stay unused here.
        UserEdit_Screen(globalViewModel, navController)
    }

}
