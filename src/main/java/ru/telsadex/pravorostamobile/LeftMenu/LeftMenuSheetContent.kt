package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

// Content of the modal drawer sheet.
internal fun LeftMenuSheetContent(
	globalViewModel: GlobalViewModel,
	drawerState: DrawerState,
	navController: NavHostController
): @Composable ColumnScope.() -> Unit = {
	LeftMenuContent(globalViewModel, drawerState, navController)
}
