/*
 * Registers, at process start, the two notification channels the app uses: a low-importance
 * "location" channel and a high-importance "push" channel that shows badges.
 */
package ru.telsadex.pravorostamobile

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class LocationApp : Application() {
    override fun onCreate() {
        super.onCreate()

        val locationChannel = NotificationChannel(
            "location",
            "Location",
            NotificationManager.IMPORTANCE_LOW
        )
        val pushChannel = NotificationChannel(
            "push",
            "Push",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setShowBadge(true)
        }

        // Because this runs in Application.onCreate, both channels exist before any activity or
        // service of the app starts.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(locationChannel)
        notificationManager.createNotificationChannel(pushChannel)
    }
}
