/*
 * Builds the modal drawer panel: a Material 3 drawer sheet whose body is LeftMenuContent, which
 * receives the view model, drawer state and navigation controller so its items can act on them.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@Composable
fun LeftMenuDrawerSheet(
    paddingValues: PaddingValues,
    drawerState: DrawerState,
    globalViewModel: GlobalViewModel,
    scope: CoroutineScope,
    navController: NavHostController
) {
    // The background comes from the enclosing MaterialTheme, so it follows whatever color scheme
    // is active.
    ModalDrawerSheet(
        drawerContainerColor = MaterialTheme.colorScheme.surface
    ) {
        LeftMenuContent(
            globalViewModel = globalViewModel,
            drawerState = drawerState,
            navController = navController
        )
    }
}
