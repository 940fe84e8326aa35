package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState

/**
 * Закрывает Drawer при переходе на экран sos_photo_screen.
 */
suspend fun closeDrawerForSosPhotoScreen(drawerState: DrawerState) {
    // The caller waits here until the drawer is fully closed.
    drawerState.close()
}
