package ru.telsadex.pravorostamobile.SOSWizard.view

import androidx.navigation.NavOptionsBuilder
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens

// Pops the back stack up to and including the SOS screen.
internal object NavigateToSosScreen : (NavOptionsBuilder) -> Unit {
    override fun invoke(navigate: NavOptionsBuilder) {
        // Matches by route string, so the enum name must equal the SOS screen's registered route.
        navigate.popUpTo(Screens.Route.sos_screen.name, PopUpToInclusive)
    }
}
