/*
 * Runs as a sticky foreground service that streams locations while an SOS is active. start posts
 * the ongoing notification and enters the foreground with the location type. It then subscribes
 * one listener to every enabled provider except the passive one, every 5 s with no minimum
 * distance. Each location goes to MySocketSender's delegate when one is set, otherwise through
 * SOSActionLauncher with a lazily built GlobalClass. stop unsubscribes, removes the notification
 * and ends the service; it is also the path taken when the location permission is missing.
 */
package ru.telsadex.pravorostamobile.SOS.model.location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.R
import ru.telsadex.pravorostamobile.SOS.model.SOSActionLauncher
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.MySocketSender

/**
 * Foreground service that tracks the location after an SOS: "ACTION_START" requests location
 * updates and sends each fix to the SOS server as a 0x06 frame, "ACTION_STOP" ends it.
 */
class LocationService : Service() {
    // Only used when no SosViewModel is in the process (SOS from the widget).
    private val globalClass by lazy { GlobalClass(applicationContext).also { it.sosStat.update() } }
    private val locationListener = LocationListener { location ->
        val delegate = MySocketSender.INSTANCE.delegate
        // The GlobalClass, with its SOS state update, is built only on this branch, the first time
        // a location arrives with no delegate.
        if (delegate != null) delegate.handleSOSRect(location) else SOSActionLauncher.sendSos(globalClass, location, 0x06u)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "ACTION_START" -> start()
            "ACTION_STOP" -> stop()
        }
        // START_STICKY lets the system recreate the service after it is killed. A restart with a
        // null intent matches neither action and does nothing.
        return START_STICKY
    }

    private fun start() {
        val notification = NotificationCompat.Builder(this, "location")
            .setContentTitle("SOS")
            .setContentText("Ваше местоположение передаётся на пульт охраны")
            .setSmallIcon(R.drawable.baseline_verified_user_24)
            .setOngoing(true)
            .build()
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            for (provider in locationManager.getProviders(true)) {
                if (provider != LocationManager.PASSIVE_PROVIDER) {
                    // One request per enabled provider, all delivered on the main looper, so each
                    // provider's locations are sent.
                    locationManager.requestLocationUpdates(provider, 5000L, 0f, locationListener, Looper.getMainLooper())
                }
            }
        } catch (e: SecurityException) {
            // No location permission: nothing can be tracked.
            Log.e("Debug", "LocationService: " + e.message)
            // Also removes any updates registered before the exception.
            stop()
        }
    }

    private fun stop() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
