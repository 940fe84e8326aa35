/*
 * Returns a drawer-item callback that starts closing the drawer and opens the contact screen.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens

fun ContactDrawerAction(
    scope: CoroutineScope,
    navController: NavHostController,
    drawerState: DrawerState,
) : () -> Unit {
    return {
        scope.launch {
            drawerState.close()
        }
        // Navigation runs immediately, without waiting for the close animation.
        navController.navigate(Screens.Route.contact_screen.name) {
            // Popping the contact route inclusively removes any existing copy first, so repeated
            // taps leave only one entry.
            popUpTo(route = Screens.Route.contact_screen.name) {
                inclusive = true
            }
        }
    }
}
