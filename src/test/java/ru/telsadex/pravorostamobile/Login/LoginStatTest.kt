/*
 * Tests Login_Stat and Keychain against the stub site and the app's files directory. Keychain must
 * store values so the plain text is absent from its file, and a new instance must read them back.
 * Login keeps keys only when the check accepts them, and a wrong password returns the server's
 * message without keys. Requests share one Volley queue, so repeated logins start no new
 * dispatcher threads.
 */
package ru.telsadex.pravorostamobile.Login

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.android.volley.NetworkDispatcher
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Global.model.Keychain
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class LoginStatTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun keychainKeepsValuesEncrypted() {
        val keychain = Keychain(context)
        keychain.putVal("login_key", org.json.JSONObject().put("key_open", "plain-secret"))
        // Reading as ISO_8859_1 maps every byte to a character, so any bytes in the file can be
        // searched for the plain text.
        assertFalse(File(context.filesDir, "login_key_file.txt").readText(Charsets.ISO_8859_1).contains("plain-secret"))
        // A new Keychain instance must read the value back, so nothing rests on the first
        // instance's memory.
        assertEquals("plain-secret", Keychain(context).getVal("login_key")!!.getString("key_open"))
        keychain.deleteKey("login_key")
        assertNull(keychain.getVal("login_key"))
    }

    @Test
    fun requestsGoThroughOneQueueWhoseThreadsStartOnce() {
        // Counts the live Volley network dispatcher threads, which are started when a request
        // queue starts.
        fun dispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }
        val stat = Login_Stat(context)
        Stubs.login(stat)
        val started = dispatchers()
        Stubs.login(stat)
        Stubs.login(stat)
        // Later logins on the same Login_Stat start no more dispatchers than the first one did.
        assertEquals(started, dispatchers())
    }

    @Test
    fun loginKeepsTheKeysThatCheckThenAccepts() {
        val (email, pass, _) = Stubs.newAccount()
        var result: Pair<String, Boolean>? = null
        Login_Stat(context).Login(email, pass) { error, ok -> result = error to ok }
        waitUntil { result != null }
        // Success is reported as an empty error with true.
        assertEquals("" to true, result)

        var checked: Boolean? = null
        // A fresh Login_Stat reads the stored keys, and checkLogin gets them accepted by the site.
        Login_Stat(context).checkLogin { checked = it }
        waitUntil { checked != null }
        assertTrue(checked!!)
    }

    @Test
    fun wrongPasswordGivesTheServersErrorAndNoKeys() {
        val (email, _, _) = Stubs.newAccount()
        var result: Pair<String, Boolean>? = null
        val stat = Login_Stat(context)
        stat.Login(email, "wrong") { error, ok -> result = error to ok }
        waitUntil { result != null }
        assertEquals("Неверный логин или пароль" to false, result)
        var checked: Boolean? = null
        stat.checkLogin { checked = it }
        waitUntil { checked != null }
        // After the refusal, checkLogin finds no keys that the site accepts.
        assertFalse(checked!!)
    }
}
