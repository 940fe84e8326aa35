/*
 * Navigation option that pops the back stack up to and including user_edit.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder

internal object PopUpToUserEditAction : (NavOptionsBuilder) -> Unit {
	override fun invoke(navigate: NavOptionsBuilder) {
		navigate.popUpTo("user_edit") { inclusive = true }
	}
}
