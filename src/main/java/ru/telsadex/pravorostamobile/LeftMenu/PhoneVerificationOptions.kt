package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens

/**
 * Pops back through phone_verification_our_sms, removing it too, so Back cannot return to it.
 */
object PhoneVerificationOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.apply {
            popUpTo(Screens.Route.phone_verification_our_sms.name) {
                inclusive = true // Если вам нужно, чтобы экран, на который переходим, также был удален из стека
            }
        }
    }
}
