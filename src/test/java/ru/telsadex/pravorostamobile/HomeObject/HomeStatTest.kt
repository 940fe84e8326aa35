/*
 * Exercises Home_Stat against the stub site without any UI, using callbacks polled with waitUntil.
 * loggedIn creates and logs in a fresh account through Login_Stat, then builds Home_Stat on that
 * login. objects fetches the account's object list. The tests arm sensors by mask, toggle push
 * messages per object, and check that one account cannot arm another's object. They also check
 * that a missing login yields an empty list.
 */
package ru.telsadex.pravorostamobile.HomeObject

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.HomeObject.model.Home_Stat
import ru.telsadex.pravorostamobile.HomeObject.model.json.HomeObjectJSON
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class HomeStatTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each call makes a new account, so tests share no objects; the login must succeed before
     * Home_Stat is built on its keys.
     */
    private fun loggedIn(): Home_Stat {
        val (email, pass, _) = Stubs.newAccount()
        val loginStat = Login_Stat(context)
        var ok: Boolean? = null
        loginStat.Login(email, pass) { _, res -> ok = res }
        waitUntil { ok != null }
        assertTrue(ok!!)
        return Home_Stat(context, loginStat)
    }

    /**
     * getHomeObject answers on a callback; the loop waits for it, and the non-null result is the
     * list the site returned.
     */
    private fun objects(stat: Home_Stat): List<HomeObjectJSON> {
        var list: List<HomeObjectJSON>? = null
        stat.getHomeObject { list = it.list }
        waitUntil { list != null }
        return list!!
    }

    @Test
    fun armingChosenSensorsShowsInObjectAndHistory() {
        val stat = loggedIn()
        val flat = objects(stat)[0]
        // A new account's first object has four sensors numbered 1 to 4 and starts disarmed.
        assertEquals(listOf(1, 2, 3, 4), flat.tsensor.list.map { it.cnum })
        assertFalse(flat.cprotection)

        var answer: Triple<Boolean, String, String>? = null
        // Mask 0b0101 with a count of 4 arms sensors 1 and 3, bit 0 being the first sensor.
        stat.setProtection(flat.pid, 4, 0b0101) { ok, title, mess -> answer = Triple(ok, title, mess) }
        waitUntil { answer != null }
        assertEquals(Triple(true, "Запрос отправлен!", "Ожидайте."), answer)

        val armed = objects(stat)[0]
        assertTrue(armed.cprotection)
        // Per-sensor protection follows the mask bits in order: bits 0 and 2 set give true, false,
        // true, false.
        assertEquals(listOf(true, false, true, false), armed.tsensor.list.map { it.cprotected })

        var history: List<String>? = null
        stat.getHistory(flat.pid) { history = it.list.map { h -> h.ctext } }
        waitUntil { history != null }
        assertEquals(1, history!!.size)
        // History writes each armed sensor's number and an underscore for the others, so mask
        // 0b0101 reads "Постановка 1 _ 3 _".
        assertTrue(history!![0], history!![0].startsWith("Постановка 1 _ 3 _"))
    }

    @Test
    fun pushToggleIsKeptPerObject() {
        val stat = loggedIn()
        val (flat, garage) = objects(stat)
        var answer: Boolean? = null
        stat.updateObjectPushMessEnable(garage.pid, false) { ok, _ -> answer = ok }
        waitUntil { answer != null }
        assertTrue(answer!!)
        // Only the garage changes; the flat keeps its push flag, so the flag is stored per object.
        assertEquals(listOf(flat.pid to true, garage.pid to false), objects(stat).map { it.pid to it.is_push_mess })
    }

    @Test
    fun otherUsersObjectIsRefusedAndNoLoginGivesNoObjects() {
        // The pid comes from a first account, and the request is then made with a second account's
        // keys.
        val foreignPid = objects(loggedIn())[0].pid
        val stat = loggedIn()
        var answer: Triple<Boolean, String, String>? = null
        stat.setProtection(foreignPid, 4, 1) { ok, title, mess -> answer = Triple(ok, title, mess) }
        waitUntil { answer != null }
        // A refused request reaches the caller as false with the generic error title and text, not
        // as an exception.
        assertEquals(Triple(false, "Ошибка!", "Попробуйте позже."), answer)

        // Without login keys the site answers 403 and the caller gets an empty list.
        assertEquals(0, objects(Home_Stat(context, Login_Stat(context))).size)
    }
}
