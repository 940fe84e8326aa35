/*
 * Navigation option that pops back through the notification_screen route, removing that entry too.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder

internal object PopUpToNotificationAction : (NavOptionsBuilder) -> Unit {
	override fun invoke(navigate: NavOptionsBuilder) {
		navigate.popUpTo("notification_screen") { inclusive = true }
	}
}
