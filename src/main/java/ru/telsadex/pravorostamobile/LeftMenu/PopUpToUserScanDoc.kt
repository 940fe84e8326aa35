package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder

/**
 * При переходе на экран user_scan_doc из меню очищает стек до него включительно.
 */
fun NavOptionsBuilder.popUpToUserScanDoc() {
    // Inclusive also removes the old entry, so the new one replaces it.
    popUpTo("user_scan_doc") { inclusive = true }
}
