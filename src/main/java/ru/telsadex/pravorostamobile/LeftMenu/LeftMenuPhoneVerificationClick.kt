/*
 * When the left-menu phone-verification item is clicked, this closes the drawer and navigates to
 * the phone_verification_our_sms route. It follows the same pattern as the other menu click
 * handlers.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens

class LeftMenuPhoneVerificationClick(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            drawerState.close()
        }
        navController.navigate(Screens.Route.phone_verification_our_sms.name) {
            // Popping up to this same route inclusively removes any earlier copy of it from the
            // back stack, so repeated taps leave one entry.
            popUpTo(Screens.Route.phone_verification_our_sms.name) { inclusive = true }
        }
    }
}
