/*
 * Builds a suspend block that animates the given drawer closed when run in a coroutine.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal fun CloseDrawerFromContent4(drawerState: DrawerState): suspend CoroutineScope.() -> Unit = {
	drawerState.close()
}
