/*
 * Checks SOSActionLauncher.launch with no login: it opens MainActivity, sends no SOS frame and
 * starts no service. Frames for the demo account are counted through the stubs' HTTP API before
 * and after the launch.
 */
package ru.telsadex.pravorostamobile.SOS

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.MainActivity
import ru.telsadex.pravorostamobile.SOS.model.SOSActionLauncher
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

/** The SOS of the button and the widget without a login (the SOS itself: SosJobsTest), against the stubs (seeded demo account). */
@RunWith(RobolectricTestRunner::class)
class SOSActionLauncherTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Logging in through the API at construction gives the user_id and key_open that the frames
     * query needs.
     */
    private val keys = Stubs.api("login&account=demo&pass=123456")

    private fun frames(): List<JSONObject> {
        val all = JSONArray(Stubs.get("/sos/frames?user_id=${keys.getString("user_id")}&user_key=${keys.getString("key_open")}"))
        return (0 until all.length()).map { all.getJSONObject(it) }
    }

    @Test
    fun withoutLoginItOnlyOpensTheApp() {
        Login_Stat(context).Logout()
        val before = frames().size
        SOSActionLauncher.launch(context)
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity below still
        // returns it.
        waitUntil { shadowOf(context).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        assertEquals(before, frames().size)
        // A null next service shows that launch started no service.
        assertEquals(null, shadowOf(context).nextStartedService)
    }
}
