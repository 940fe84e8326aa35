/*
 * Captures a view model and navigation controller at construction and composes
 * Pay_AlfabankRequrent with them whenever invoked with an animation scope and back stack entry.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.PayAlfabank.view.Pay_AlfabankRequrent

class PayAlfabankRequrentContent(
    private val globalViewModel: GlobalViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The call forwards just the two stored values; the scope and back stack entry are not
        // passed to the screen.
        Pay_AlfabankRequrent(globalViewModel, navController)
    }

}
