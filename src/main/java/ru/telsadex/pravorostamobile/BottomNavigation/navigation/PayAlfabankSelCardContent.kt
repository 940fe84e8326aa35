/*
 * Keeps a view model and navigation controller supplied at construction, and composes
 * Pay_AlfabankSelCard with them whenever invoked with an animation scope and back stack entry.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.PayAlfabank.view.Pay_AlfabankSelCard

class PayAlfabankSelCardContent(
    private val globalViewModel: GlobalViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The screen receives only the two stored constructor values; neither scope nor
        // backStackEntry is handed on to it.
        Pay_AlfabankSelCard(globalViewModel, navController)
    }

}
