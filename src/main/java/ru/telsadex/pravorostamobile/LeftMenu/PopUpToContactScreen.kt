package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder

/**
 * При переходе на экран contact_screen из меню очищает стек до него включительно.
 */
fun NavOptionsBuilder.popUpToContactScreen() {
    // Removes this route and everything above it, so only one copy remains.
    popUpTo("contact_screen") { inclusive = true }
}
