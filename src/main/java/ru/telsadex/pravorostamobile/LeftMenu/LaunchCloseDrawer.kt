/*
 * Turns drawer closing into a plain callback by launching the suspending close in the given scope.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchCloseDrawer(
	private val scope: CoroutineScope,
	private val drawerState: DrawerState
) : () -> Unit {
	override fun invoke() {
		scope.launch { drawerState.close() }
	}
}
