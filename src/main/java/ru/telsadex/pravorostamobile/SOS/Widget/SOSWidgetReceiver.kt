/*
 * Routes the system's app-widget broadcasts to a SOSWidget, which draws and updates the widget.
 */
package ru.telsadex.pravorostamobile.SOS.Widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class SOSWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = SOSWidget()
}
