/*
 * Starts LocationService, feeds it a GPS fix and checks that the fix reaches the SOS server as a
 * frame. It then checks that ACTION_STOP stops the service and drops its location updates. Frames
 * are read back over HTTP from the stubs for the demo account, whose user_id and key_open come
 * from the login API. tracked() keeps only the frames of type 6.
 */
package ru.telsadex.pravorostamobile.SOS

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telsadex.pravorostamobile.Global.model.Keychain
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.MySocketSender
import ru.telsadex.pravorostamobile.SOS.model.location.LocationService
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun eachFixGoesToTheSosServerAsATrackFrameUntilStopped() {
        val keys = Stubs.api("login&account=demo&pass=123456")
        val frames = "/sos/frames?user_id=${keys.getString("user_id")}&user_key=${keys.getString("key_open")}"
        fun tracked() = JSONArray(Stubs.get(frames)).let { all -> (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getInt("type") == 6 } }
        // A stored sos_key with UUID8, the fine-location permission and an enabled GPS provider
        // are all set up before the service starts.
        Keychain(context).putVal("sos_key", JSONObject().put("UUID8", "0123456789abcdef"))
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        MySocketSender.INSTANCE.delegate = null // no SOS screen in this process, as for the widget
        // The demo account's frames can already hold earlier entries, so the test counts from this
        // size.
        val before = tracked().size

        // The service is created, then given ACTION_START through startCommand, as the system
        // would deliver it.
        val service = Robolectric.buildService(LocationService::class.java, Intent().setAction("ACTION_START")).create().startCommand(0, 1)
        // The service is in the foreground on the "location" channel.
        assertEquals("location", shadowOf(service.get()).lastForegroundNotification.channelId)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 53.42; longitude = 58.95; accuracy = 12f; time = System.currentTimeMillis() }
        shadowOf(locationManager).simulateLocation(fix)
        waitUntil { tracked().size > before }
        val frame = tracked().last()
        // The fix's accuracy, 12f, is read back as the integer 12.
        assertEquals(listOf(53.42, 58.95, 12), listOf(frame.getDouble("lat"), frame.getDouble("lon"), frame.getInt("accuracy")))

        service.withIntent(Intent().setAction("ACTION_STOP")).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // ACTION_STOP both stops the service itself and removes every GPS location request.
        assertEquals(0, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }
}
