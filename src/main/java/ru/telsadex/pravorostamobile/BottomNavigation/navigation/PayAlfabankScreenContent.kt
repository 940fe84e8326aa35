/*
 * Holds a view model and navigation controller from construction and renders Pay_AlfabankScreen
 * with them each time it is invoked with an animation scope and entry.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.PayAlfabank.view.Pay_AlfabankScreen

class PayAlfabankScreenContent(
    private val globalViewModel: GlobalViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Just the stored view model and controller reach the screen; the invoke parameters play
        // no part in what it receives.
        Pay_AlfabankScreen(globalViewModel, navController)
    }

}
