/*
 * Returns a callback that closes the drawer by launching a coroutine on the supplied scope.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CloseDrawerAction(
    scope: CoroutineScope,
    drawerState: DrawerState
) : () -> Unit {
    return { scope.launch { drawerState.close() } }
}
