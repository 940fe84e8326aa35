/*
 * Returns a drawer-item callback that starts closing the drawer and opens the document-scan
 * screen.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens

fun ScanDocDrawerAction(
    scope: CoroutineScope,
    navController: NavHostController,
    drawerState: DrawerState,
) : () -> Unit {
    return {
        scope.launch { drawerState.close() }
        // The close is only launched, so navigation proceeds without waiting for the drawer to
        // finish closing.
        navController.navigate(Screens.Route.user_scan_doc.name) {
            // Inclusive pop drops an existing scan screen first, preventing duplicates.
            popUpTo(route = Screens.Route.user_scan_doc.name) { inclusive = true }
        }
    }
}
