/*
 * Keeps a view model and navigation controller given at construction and, on each invocation with
 * an animation scope and back stack entry, composes NotificationDetal_Screen using that stored
 * pair.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.Notification.view.NotificationDetal_Screen

class NotificationDetalScreenContent(
    private val globalViewModel: GlobalViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Only the constructor's view model and controller are forwarded, so the entry's data does
        // not reach the screen through this call.
        NotificationDetal_Screen(globalViewModel, navController)
    }

}
