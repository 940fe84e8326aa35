/*
 * Checks Notification_Stat against the stubs. After Stubs.login, a first fetch returns only new
 * notices, and exactly one of them is flagged for the banner. Calling make_read on that notice
 * leaves it as the only read entry of the next fetch. With no login the fetch yields null. The
 * list helper turns the callback-style update into a blocking call.
 */
package ru.telsadex.pravorostamobile.Notification

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Notification.model.Notification_Stat
import ru.telsadex.pravorostamobile.Notification.model.json.NotificationJSON
import ru.telsadex.pravorostamobile.Notification.model.mobile_notifications_type
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class NotificationStatTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun list(stat: Notification_Stat): List<NotificationJSON>? {
        // done is kept apart from list because a null reply must also end the wait, and the test
        // without login expects exactly that null.
        var done = false
        var list: List<NotificationJSON>? = null
        stat.update { list = it?.list; done = true }
        waitUntil { done }
        return list
    }

    @Test
    fun notificationsThenReadMark() {
        val loginStat = Login_Stat(context)
        Stubs.login(loginStat)
        val stat = Notification_Stat(context, loginStat)

        val first = list(stat)!!
        assertTrue(first.all { it.isNew })
        val baner = first.single { it.is_show_baner }
        // The notice's type is held as a number, so it is compared with the enum's ordinal.
        assertEquals(mobile_notifications_type.akcii.ordinal, baner.mobile_notifications_type_id)
        assertEquals("2024-05-01", baner.date)

        var read: Pair<Boolean, String>? = null
        stat.make_read(baner.id) { res, mess -> read = res to mess }
        waitUntil { read != null }
        assertTrue(read!!.first)
        assertEquals(listOf(baner.id), list(stat)!!.filter { !it.isNew }.map { it.id })
    }

    @Test
    fun withoutLoginThereIsNoList() {
        assertNull(list(Notification_Stat(context, Login_Stat(context))))
    }
}
