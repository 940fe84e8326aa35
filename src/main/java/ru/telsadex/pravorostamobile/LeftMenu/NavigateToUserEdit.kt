/*
 * Click handler that closes the drawer and opens user editing, popping any existing user edit
 * entry so it is not stacked twice.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens

class NavigateToUserEdit(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        // The close is launched, not awaited, so navigation starts while the drawer is still
        // animating.
        scope.launch {
            drawerState.close()
        }

        navController.navigate(route = Screens.Route.user_edit.name) {
            popUpTo(Screens.Route.user_edit.name) {
                inclusive = true
            }
        }
    }

}
