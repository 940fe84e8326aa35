/*
 * Draws a home-screen Glance widget: one round red button in the centre, whose label comes from
 * the widget's Preferences state. A stored confirm-until time in the future switches the label
 * from "SOS" to a confirmation prompt. Every tap is routed to the WigetAction callback.
 */
package ru.telsadex.pravorostamobile.SOS.Widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.size
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

class SOSWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            MyContent()
        }
    }

    @Composable
    private fun MyContent() {
        val prefs = currentState<Preferences>()
        // A missing key reads as 0, which is always in the past, so a fresh widget shows "SOS".
        val confirmUntil = prefs[WigetAction.CONFIRM_UNTIL_KEY] ?: 0L
        // Example: a stored value 5000 ms ahead of now shows the prompt. The clock is read only
        // when the content is composed.
        val needConfirm = confirmUntil > System.currentTimeMillis()

        val text = if (needConfirm) "Подтвердить?" else "SOS"

        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = GlanceModifier
                    .size(140.dp)
                    .cornerRadius(999.dp)
                    .background(ColorProvider(Color(0xFFD32F2F)))
                    .clickable(actionRunCallback<WigetAction>()),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = text,
                    style = TextStyle(
                        color = ColorProvider(Color.White)
                    )
                )
            }
        }
    }
}
