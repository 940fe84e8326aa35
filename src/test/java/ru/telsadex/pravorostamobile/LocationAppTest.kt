/*
 * Checks that the running Application is LocationApp and that it has already created the
 * "location" channel at low importance and the "push" channel at high importance.
 */
package ru.telsadex.pravorostamobile

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationAppTest {
    @Test
    fun applicationCreatesTheChannelsThatServicesPostOn() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // The application class from the manifest is in use, so its creation code has run before
        // the test.
        assertEquals(LocationApp::class.java, app.javaClass)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("location").importance)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("push").importance)
    }
}
