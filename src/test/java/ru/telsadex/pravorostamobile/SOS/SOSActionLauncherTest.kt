package ru.telsadex.pravorostamobile.SOS

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telsadex.pravorostamobile.Global.model.Keychain
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.MainActivity
import ru.telsadex.pravorostamobile.SOS.model.SOSActionLauncher
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

/** The SOS of the button and the widget, against the site and SOS server stubs (seeded demo account). */
@RunWith(RobolectricTestRunner::class)
class SOSActionLauncherTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val keys = Stubs.api("login&account=demo&pass=123456")

    private fun frames(): List<JSONObject> {
        val all = JSONArray(Stubs.get("/sos/frames?user_id=${keys.getString("user_id")}&user_key=${keys.getString("key_open")}"))
        return (0 until all.length()).map { all.getJSONObject(it) }
    }

    @Test
    fun sosRegistersStartsTrackingAndSendsTheLastKnownLocation() {
        var ok: Boolean? = null
        Login_Stat(context).Login("demo", "123456") { _, result -> ok = result }
        waitUntil { ok != null }
        Keychain(context).putVal("sos_key", JSONObject().put("UUID8", "0123456789abcdef"))
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.62; accuracy = 30f; time = System.currentTimeMillis() })
        val before = frames().size

        SOSActionLauncher.launch(context)
        waitUntil { frames().drop(before).any { it.getInt("type") == 5 } }
        val sent = frames().drop(before)
        assertEquals(listOf(2, 5), sent.map { it.getInt("type") })
        assertEquals(listOf(55.75, 37.62, 30), sent[1].let { listOf(it.getDouble("lat"), it.getDouble("lon"), it.getInt("accuracy")) })
        assertEquals("ACTION_START", shadowOf(context).nextStartedService.action)
    }

    @Test
    fun withoutLoginItOnlyOpensTheApp() {
        Login_Stat(context).Logout()
        val before = frames().size
        SOSActionLauncher.launch(context)
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        assertEquals(before, frames().size)
        assertEquals(null, shadowOf(context).nextStartedService)
    }
}
