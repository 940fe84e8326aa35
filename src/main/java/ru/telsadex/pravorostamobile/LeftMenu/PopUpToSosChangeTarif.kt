package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder

/**
 * При переходе на экран sos_change_tarif из меню очищает стек до него включительно.
 */
fun NavOptionsBuilder.popUpToSosChangeTarif() {
    // If the route is not on the back stack, nothing is popped.
    popUpTo("sos_change_tarif") { inclusive = true }
}
