/*
 * Hosts the login screens in a Scaffold whose top bar follows the current destination. The
 * back-stack entry is observed as Compose state, so each navigation recomposes the bar with the
 * new route's title and back-arrow choice. LoginNavGraph receives the same controller that the
 * bar's back arrow pops, so its screens and the bar act on one back stack.
 */
package ru.telsadex.pravorostamobile.Login.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

/**
 * The login screens before a login: LoginNavGraph's routes from "login", under a top bar with the
 * route's title and a back arrow where LoginScreens shows one.
 */
@Composable
fun LoginNavigation(globalViewModel: GlobalViewModel) {
    // Remembered, so the controller and its back stack survive recomposition.
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The route is null until the first entry is on the stack. Falling back to the login route
    // keeps the bar's title defined on the first frame.
    val route = backStackEntry?.destination?.route ?: LoginScreens.Route.login.name
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LoginScreens.getTitleForRoute(route)) },
                navigationIcon = {
                    if (LoginScreens.isShowBackButtoon(route)) {
                        // Pops one entry. The NavHost then shows the previous screen, and the bar
                        // recomposes for that route.
                        IconButton(onClick = { navController.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { paddingValues ->
        NavHost(
            navController,
            startDestination = LoginScreens.Route.login.name,
            modifier = Modifier.padding(paddingValues),
            builder = LoginNavGraph(globalViewModel, navController)
        )
    }
}
