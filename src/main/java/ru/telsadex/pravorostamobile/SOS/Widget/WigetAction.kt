package ru.telsadex.pravorostamobile.SOS.Widget

import android.content.Context
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import androidx.glance.appwidget.state.updateAppWidgetState
import kotlinx.coroutines.delay
import ru.telsadex.pravorostamobile.SOS.model.SOSActionLauncher

/**
 * A tap on the widget: the first one asks "Подтвердить?" for CONFIRM_WINDOW_MS, a second tap within
 * that window sends the SOS through SOSActionLauncher.
 */
class WigetAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val now = System.currentTimeMillis()
        var confirmed = false
        updateAppWidgetState(context, glanceId) { prefs ->
            if ((prefs[CONFIRM_UNTIL_KEY] ?: 0L) > now) {
                prefs.remove(CONFIRM_UNTIL_KEY)
                confirmed = true
            } else {
                prefs[CONFIRM_UNTIL_KEY] = now + CONFIRM_WINDOW_MS
            }
        }
        SOSWidget().update(context, glanceId)
        if (confirmed) {
            SOSActionLauncher.launch(context)
        } else {
            // Back to "SOS" once the window has passed.
            delay(CONFIRM_WINDOW_MS)
            SOSWidget().update(context, glanceId)
        }
    }

    companion object {
        val CONFIRM_UNTIL_KEY = longPreferencesKey("confirm_until")
        const val CONFIRM_WINDOW_MS = 5000L
    }
}
