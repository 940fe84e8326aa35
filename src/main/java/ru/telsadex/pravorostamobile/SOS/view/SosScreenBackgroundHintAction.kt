/*
 * Handles the settings choice on the background-notification hint. It stores true under
 * hint_disabled, hides the hint through the shared state, then calls openApplicationSettings with
 * the context.
 */
package ru.telsadex.pravorostamobile.SOS.view

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

internal class SosScreenBackgroundHintAction(
    private val backgroundNotificationPrefs: SharedPreferences,
    private val context: Context,
    private val showBackgroundNotificationHint: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // apply writes asynchronously, so hiding the hint and leaving for settings do not wait for
        // the disk write.
        backgroundNotificationPrefs.edit()
            .putBoolean("hint_disabled", true)
            .apply()
        showBackgroundNotificationHint.value = false
        openApplicationSettings(context)
    }
}
