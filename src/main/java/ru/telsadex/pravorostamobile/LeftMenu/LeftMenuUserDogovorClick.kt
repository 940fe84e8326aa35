/*
 * Handles a click on the user dogovor list item in the left menu. It closes the drawer
 * asynchronously and navigates to the user_dogovor_list route.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens

class LeftMenuUserDogovorClick(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            drawerState.close()
        }
        navController.navigate(Screens.Route.user_dogovor_list.name) {
            // inclusive = true pops an existing user_dogovor_list entry too, so the screen is
            // rebuilt rather than stacked twice.
            popUpTo(Screens.Route.user_dogovor_list.name) { inclusive = true }
        }
    }
}
