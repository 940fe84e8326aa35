/*
 * Builds the main screen: a Scaffold holding a modal drawer whose sheet and content share one nav
 * controller and drawer state, and the sheet also gets a coroutine scope. On first composition,
 * two effects start. One refreshes the login open key every second. The other retries the user
 * update, then requests a push token and updates SOS data.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import android.util.Log
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@Composable
fun LeftMenuBKP(globalViewModel: GlobalViewModel) {

    val navGraphController = rememberNavController()
    // Keyed on Unit, so it starts once and repeats until the composable leaves the composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1.seconds)
            globalViewModel.loginViewModel.updateOpenKey()
        }
    }
    LaunchedEffect(Unit) {
        // At most 20 attempts two seconds apart, about 40 seconds in all; the calls after the loop
        // run even if isUpdate never becomes true.
        var count = 20
        while (!globalViewModel.userViewModel.isUpdate && count > 0) {
            Log.d("Debug", "userViewModel.update()")
            globalViewModel.userViewModel.update()
            delay(2.seconds)
            count--
        }
        globalViewModel.userViewModel.requestPushToken()
        globalViewModel.sosViewModel.update()
    }


    val drawerState = rememberDrawerState(
        initialValue = DrawerValue.Closed
    )
    val scope = rememberCoroutineScope()


    Scaffold { paddingValues ->

        // Внутри Scaffold ModalNavigationDrawer содержит скрываемое меню и собственное содержимое
        ModalNavigationDrawer(
            drawerContent = {
                LeftMenuDrawerSheet(
                    paddingValues,
                    drawerState,
                    globalViewModel,
                    scope,
                    navGraphController
                )
            },
            drawerState = drawerState,
            content = {
                LeftMenuAppContent(globalViewModel, drawerState, navGraphController)
            }
        )
    }
}
