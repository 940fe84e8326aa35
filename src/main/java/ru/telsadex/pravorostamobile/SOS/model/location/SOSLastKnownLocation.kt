package ru.telsadex.pravorostamobile.SOS.model.location

import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The last known location at once, without waiting for a new fix.
 */
class SOSLastKnownLocation(val context: Context) {
    /**
     * The newest fix of the enabled providers, or null when there is none or no location permission.
     */
    fun lastKnownLocation(): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var best: Location? = null
        try {
            for (provider in locationManager.getProviders(true)) {
                val location = locationManager.getLastKnownLocation(provider) ?: continue
                if (best == null || location.time > best.time) best = location
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            return null
        }
        return best
    }
}
