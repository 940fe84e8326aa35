/*
 * Dismisses the background-notification hint. It stores true under hint_disabled and sets the
 * shared state to false so the hint disappears now; unlike the settings action, it opens nothing
 * else.
 */
package ru.telsadex.pravorostamobile.SOS.view

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class SosScreenHintDismissAction(
    private val backgroundNotificationPrefs: SharedPreferences,
    private val showBackgroundNotificationHint: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        backgroundNotificationPrefs.edit()
            .putBoolean("hint_disabled", true)
            .apply()
        showBackgroundNotificationHint.value = false
    }
}
