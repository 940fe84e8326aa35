/*
 * Lets the left-menu notification item be passed straight to an onClick as a plain () -> Unit. It
 * closes the drawer and opens the notification screen.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens

class LeftMenuNotificationClick(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        // close() suspends, so it runs in the scope. The navigate call below starts at once,
        // without waiting for the drawer animation to end.
        scope.launch {
            drawerState.close()
        }
        navController.navigate(Screens.Route.notification_screen.name) {
            popUpTo(Screens.Route.notification_screen.name) { inclusive = true }
        }
    }

}
