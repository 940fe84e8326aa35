package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState

/**
 * Закрывает Drawer при переходе на экран contact_screen.
 */
suspend fun closeDrawerForContactScreen(drawerState: DrawerState) {
    // Suspends until the closing animation ends; cancelling the caller's coroutine interrupts it.
    drawerState.close()
}
