/*
 * Turns incoming Firebase messages that carry a notification payload into local notifications on
 * the "push" channel. For each message it picks an id from the data payload and counts the active
 * push notifications to set the badge number. It also builds a tap intent that opens
 * SplashActivity with a route extra. Reusing an id replaces the earlier notification together with
 * its pending intent.
 */
package ru.telsadex.pravorostamobile.Push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.telsadex.pravorostamobile.R
import ru.telsadex.pravorostamobile.SplashActivity

// Описание: Класс для создания и обработки push-уведомлений приложения через Firebase Cloud Messaging.
class PushNotificationService : FirebaseMessagingService() {
    private val pushChannelId = "push"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.e("Debug", "onMessageReceived")
        // Messages without a notification payload are only logged, and nothing is posted for them.
        if (message.notification != null) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationId = nextNotificationId(message)
            val badgeCount = pushNotificationCountAfterNotify(notificationManager, notificationId)
            val openIntent = Intent(this, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("ru.telsadex.pravorostamobile.EXTRA_OPEN_ROUTE", "notification_screen")
            }
            // The notification id doubles as the request code, so distinct ids keep distinct
            // pending intents, while FLAG_UPDATE_CURRENT refreshes the extras for a repeated id.
            val pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val builder = NotificationCompat.Builder(this, pushChannelId)
                .setContentTitle(message.notification!!.title)
                .setContentText(message.notification!!.body)
                .setSmallIcon(R.drawable.baseline_verified_user_24)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setNumber(badgeCount)
            notificationManager.notify(notificationId, builder.build())
        }
    }

    private fun pushNotificationCountAfterNotify(notificationManager: NotificationManager, notificationId: Int): Int {
        val pushNotifications = notificationManager.activeNotifications
            .filter { it.notification.channelId == pushChannelId }
        val alreadyExists = pushNotifications.any { it.id == notificationId }
        // The count is taken before notify, so a new id adds one by hand. Example: with active
        // push ids 5 and 7, a new id 9 gives 3, while id 7 gives 2 because it replaces the
        // existing one.
        return pushNotifications.size + if (alreadyExists) 0 else 1
    }

    private fun nextNotificationId(message: RemoteMessage): Int {
        // Missing or non-numeric values fall through to the next source. The time-based last
        // resort lies between 0 and Int.MAX_VALUE minus one, so it is never negative.
        return message.data["notification_id"]?.toIntOrNull()
            ?: message.data["id"]?.toIntOrNull()
            ?: (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
    }
}
