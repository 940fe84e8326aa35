/*
 * Navigation option that reuses the top destination instead of stacking a duplicate copy.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder

internal object SingleTopNavigateAction : (NavOptionsBuilder) -> Unit {
	override fun invoke(navigate: NavOptionsBuilder) {
		navigate.launchSingleTop = true
	}
}
