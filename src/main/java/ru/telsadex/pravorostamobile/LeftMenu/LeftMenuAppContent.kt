/*
 * Renders the main app content by passing the shared view model, drawer state and navigation
 * controller unchanged to AppNavigation, adding no layout of its own.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.AppNavigation
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@Composable
fun LeftMenuAppContent(
    globalViewModel: GlobalViewModel,
    drawerState: DrawerState,
    navController: NavHostController
) {
    AppNavigation(
        globalViewModel= globalViewModel,
        drawerState = drawerState,
        navController = navController
    )
}
