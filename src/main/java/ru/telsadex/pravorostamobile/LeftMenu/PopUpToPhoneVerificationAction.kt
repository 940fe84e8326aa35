/*
 * Navigation option that clears the back stack down to and including phone_verification_our_sms.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import androidx.navigation.NavOptionsBuilder

internal object PopUpToPhoneVerificationAction : (NavOptionsBuilder) -> Unit {
	override fun invoke(navigate: NavOptionsBuilder) {
		navigate.popUpTo("phone_verification_our_sms") { inclusive = true }
	}
}
