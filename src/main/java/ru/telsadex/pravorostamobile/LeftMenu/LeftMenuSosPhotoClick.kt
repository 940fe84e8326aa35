/*
 * Handles a click on the left-menu SOS photo item. It hides the drawer in a coroutine and at the
 * same time pushes the SOS photo screen.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens

class LeftMenuSosPhotoClick(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            drawerState.close()
        }
        navController.navigate(Screens.Route.sos_photo_screen.name) {
            // If the SOS photo screen is already on the back stack, that copy and everything above
            // it are removed first.
            popUpTo(Screens.Route.sos_photo_screen.name) { inclusive = true }
        }
    }

}
