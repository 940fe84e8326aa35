package ru.telsadex.pravorostamobile.LeftMenu

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.compose.rememberNavController
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.AppNavigation
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

// Composable entry point of the left navigation menu. It sets up the
// navigation controller, the drawer state and the side effects that open routes from intents
// and poll the view models, then lays out the modal drawer around the app navigation.

@Composable
fun LeftMenu(
    globalViewModel: GlobalViewModel,
    openRouteFromIntent: String? = null,
    onOpenRouteHandled: () -> Unit = {},
) {
    val navController = rememberNavController()
    // Restarts only when openRouteFromIntent changes. Any value other than "notification_screen"
    // is ignored, and onOpenRouteHandled is called only after navigating.
    LaunchedEffect(openRouteFromIntent) {
        if (openRouteFromIntent == "notification_screen") {
            navController.navigate("notification_screen") { }
            onOpenRouteHandled()
        }
    }
    // Runs once per composition and repeats every second until LeftMenu leaves composition, which
    // cancels the loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1.seconds)
            globalViewModel.loginViewModel.updateOpenKey()
        }
    }
    LaunchedEffect(Unit) {
        // Up to 20 attempts 2 seconds apart, about 40 seconds at most, ending early once
        // isUpdate() reports true. The push token request and SOS update run after the loop
        // whether or not the user update succeeded.
        for (i in 1..20) {
            if (globalViewModel.userViewModel.isUpdate()) break
            Log.d("Debug", "userViewModel.update()")
            globalViewModel.userViewModel.update()
            delay(2.seconds)
        }
        globalViewModel.userViewModel.requestPushToken()
        globalViewModel.sosViewModel.update()
    }

    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()

    ModalNavigationDrawer(
        drawerContent = {
            if (drawerState.isOpen) {
                // Gestures are disabled below, so this full-size clickable box, present only while
                // open, closes the drawer on tap.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .clickable { coroutineScope.launch { drawerState.close() } },
                    contentAlignment = Alignment.TopStart,
                ) {}
            }
            ModalDrawerSheet(
                drawerContainerColor = MaterialTheme.colorScheme.surface,
            ) {
                leftMenuSheetContent(globalViewModel, drawerState, navController)
            }
        },
        drawerState = drawerState,
        gesturesEnabled = false,
    ) {
        AppNavigation(globalViewModel, drawerState, navController)
    }
}
