package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder

/**
 * При переходе на экран sos_photo_screen из меню очищает стек до него включительно.
 */
fun NavOptionsBuilder.popUpToSosPhotoScreen() {
    // If the route is not on the back stack, nothing is popped.
    popUpTo("sos_photo_screen") { inclusive = true }
}
