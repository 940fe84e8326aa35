/*
 * Calls User_Stat directly against the stubs, with no UI: each test makes its own account through
 * Stubs.newAccount, logs it in with Login_Stat and builds User_Stat on that login. call() turns
 * each callback into a return value by running the main looper until the answer lands. Stored
 * results are checked against pages the server serves for the user's id and open key.
 */
package ru.telsadex.pravorostamobile.User

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Global.func.toBase64
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.User.model.User_Stat
import ru.telsadex.pravorostamobile.User.model.json.UserInfoJSON
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class UserStatTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * These bytes begin like a PNG header but are not a whole image; the tests only compare them
     * byte for byte after upload.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    private fun <T> call(block: ((T) -> Unit) -> Unit): T {
        // NONE marks "no answer yet", so an answer of null or false still ends the wait.
        var result: Any? = NONE
        block { result = it }
        // The block must call back within waitUntil's 30 s, or this throws "timed out".
        waitUntil { result !== NONE }
        // The cast is unchecked, so a wrong T fails only where the caller uses the value.
        @Suppress("UNCHECKED_CAST") return result as T
    }

    private fun loggedIn(email: String, pass: String): Login_Stat {
        val loginStat = Login_Stat(context)
        assertTrue(call<Boolean> { done -> loginStat.Login(email, pass) { _, ok -> done(ok) } })
        return loginStat
    }

    /**
     * The path must already hold a '?', since the keys are appended with '&'.
     */
    private fun page(loginStat: Login_Stat, path: String): ByteArray = URL(Stubs.SITE + path + "&user_id=" +
        loginStat.loginKeyJSONautorizacia.user_id + "&user_key=" + loginStat.getOpenKey()).readBytes()

    @Test
    fun phoneOfAnotherAccountIsRefused() {
        val (_, _, otherPhone) = Stubs.newAccount()
        val (email, pass, _) = Stubs.newAccount()
        val stat = User_Stat(context, loggedIn(email, pass))
        val saved = call<Pair<Boolean, String>> { done ->
            stat.saveUserInfo("Иван", "Петрович", "Сидоров", "+7$otherPhone") { ok, mess -> done(ok to mess) }
        }
        // The refusal comes back as false plus the server's message.
        assertEquals(false to "Этот номер телефона уже используется", saved)
    }

    @Test
    fun avatarRoundTrip() {
        val (email, pass, _) = Stubs.newAccount()
        val loginStat = loggedIn(email, pass)
        val stat = User_Stat(context, loginStat)
        val posted = call<Pair<Boolean, String>> { done -> stat.postAvatar(png.toBase64()) { ok, path -> done(ok to path) } }
        assertTrue(posted.first)
        // The avatar path that update returns must equal the one postAvatar gave.
        assertEquals(posted.second, call<UserInfoJSON> { done -> stat.update { _, u -> done(u) } }.avatar)
        // The avatar page returns exactly the posted bytes, so the base64 upload loses nothing.
        assertArrayEquals(png, page(loginStat, "/avatar.php?v=1"))
    }

    @Test
    fun scansAreListedServedAndDeleted() {
        val (email, pass, _) = Stubs.newAccount()
        val loginStat = loggedIn(email, pass)
        val stat = User_Stat(context, loginStat)
        val (ok, name) = call<Pair<Boolean, String>> { done -> stat.uploadFileScanDoc(png.toBase64()) { ok, f -> done(ok to f) } }
        assertTrue(ok)
        assertEquals(listOf(name), call<List<String>> { done -> stat.listFileScanDoc { l -> done(l.list.map { it.file }) } })
        assertArrayEquals(png, page(loginStat, "/sos_image_doc.php?img=$name"))

        // The first delete succeeds; the list is then empty, and a second delete of the same name
        // gives false.
        assertTrue(call<Boolean> { done -> stat.deleteFileScanDoc(name, done) })
        assertEquals(emptyList<String>(), call<List<String>> { done -> stat.listFileScanDoc { l -> done(l.list.map { it.file }) } })
        assertFalse(call<Boolean> { done -> stat.deleteFileScanDoc(name, done) })
    }

    @Test
    fun changedPasswordIsTheOneLoginTakes() {
        val (email, pass, _) = Stubs.newAccount()
        val stat = User_Stat(context, loggedIn(email, pass))
        assertEquals(true to "Пароль изменен", call<Pair<Boolean, String>> { done -> stat.changePass("newpass1") { ok, m -> done(ok to m) } })
        // The old password must now be refused.
        assertFalse(call<Boolean> { done -> Login_Stat(context).Login(email, pass) { _, ok -> done(ok) } })
        loggedIn(email, "newpass1")
    }

    @Test
    fun phoneIsVerifiedByTheCodeTextedFromIt() {
        val (email, pass, phone) = Stubs.newAccount()
        val stat = User_Stat(context, loggedIn(email, pass))
        // The third value is the code; it counts only when sent from the phone being verified, so
        // the other number gives false.
        val (ok, _, code) = call<Triple<Boolean, String, String>> { done -> stat.PhoneVerified("+7$phone") { a, b, c -> done(Triple(a, b, c)) } }
        assertTrue(ok)
        assertFalse(call<Boolean> { done -> stat.sendSMS("+79990000000", code, done) })
        assertTrue(call<Boolean> { done -> stat.sendSMS("+7$phone", code, done) })
        val user = call<UserInfoJSON> { done -> stat.update { _, u -> done(u) } }
        // Verification marks the account's single arr_info entry as verified.
        assertTrue(user.arr_info.list.single().is_verified)
    }

    @Test
    fun refusedLoginKeyAnswersTheFailurePath() {
        // This Login_Stat never logged in, so it has no key; every call must take its failure
        // branch.
        val stat = User_Stat(context, Login_Stat(context))
        assertFalse(call<Boolean> { done -> stat.update { ok, _ -> done(ok) } })
        assertEquals(false to "Отсутсвует соединение с сервером", call<Pair<Boolean, String>> { done -> stat.changePass("newpass1") { ok, m -> done(ok to m) } })
        // The failure branch still calls back, with an empty list.
        assertEquals(0, call<Int> { done -> stat.requestArrDogovorFileName { done(it.list.size) } })
    }

    /**
     * This private object serves only as a sentinel compared by identity.
     */
    private object NONE
}
