/*
 * Adds six login-related destinations to a Navigation Compose graph, each a fixed string route
 * that renders one screen composable. Every screen gets the same GlobalViewModel and
 * NavHostController held by this object, so they share one view model and one back stack.
 */
package ru.telsadex.pravorostamobile.Login.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.Login.view.Contact_Screen
import ru.telsadex.pravorostamobile.Login.view.LoginByPhoneOurSms_Screen
import ru.telsadex.pravorostamobile.Login.view.LoginByPhone_Screen
import ru.telsadex.pravorostamobile.Login.view.Login_Screen
import ru.telsadex.pravorostamobile.Login.view.RememberPass_Screem
import ru.telsadex.pravorostamobile.Login.view.Registred_Screen

/**
 * Implementing the function type lets an instance be passed wherever a graph-building function of
 * NavGraphBuilder is expected.
 */
class LoginNavGraph (private val globalViewModel: GlobalViewModel, private val navController: NavHostController) : (NavGraphBuilder) -> Unit {
    override fun invoke(navGraphBuilder: NavGraphBuilder) {
        // The with block makes composable resolve against the builder passed in, so routes are
        // registered on that caller's graph rather than a new one.
        with(navGraphBuilder) {
            // Route strings must match what callers pass to navigate, since an unknown route makes
            // the navigation call fail at run time.
            composable("login") {
                Login_Screen(
                    globalViewModel = globalViewModel,
                    navController = navController
                )
            }
            composable("login_phone") {
                LoginByPhone_Screen(
                    globalViewModel = globalViewModel,
                    navController = navController
                )
            }
            composable("login_our_sms") {
                LoginByPhoneOurSms_Screen(
                    globalViewModel = globalViewModel,
                    navController = navController
                )
            }
            composable("contact") {
                Contact_Screen(
                    globalViewModel = globalViewModel,
                    navController = navController
                )
            }
            composable("registration") {
                Registred_Screen(
                    globalViewModel = globalViewModel,
                    navController = navController
                )
            }
            composable("remember_pass") {
                RememberPass_Screem(
                    globalViewModel = globalViewModel,
                    navController = navController
                )
            }
        }
    }
}
