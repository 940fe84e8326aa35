package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder

/**
 * При переходе на экран user_dogovor_list из меню очищает стек до него включительно.
 */
fun NavOptionsBuilder.popUpToUserDogovorList() {
    // Removes this route and everything above it, so only one copy remains.
    popUpTo("user_dogovor_list") { inclusive = true }
}
