package ru.telsadex.pravorostamobile.Login

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

/** LoginByPhoneOurSMS answers (success, message, isEndOf12hSMS, smsRsTitle, smsRsText), never the keys. */
@RunWith(RobolectricTestRunner::class)
class LoginOurSmsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun askCode(stat: Login_Stat, phone: String, cntTry: Int): List<Any> {
        var result: List<Any>? = null
        stat.LoginByPhoneOurSMS(phone, "device", "", cntTry) { ok, mess, end12h, title, text -> result = listOf(ok, mess, end12h, title, text) }
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun textedCodeLogsInAndTheFourthCodeIn12hAnswersTheLimit() {
        val (_, _, phone) = Stubs.newAccount()
        val stat = Login_Stat(context)
        assertEquals(listOf(true, "", false, "Код отправлен", "Мы отправили SMS с кодом на номер +7$phone"), askCode(stat, "+7$phone", 0))
        askCode(stat, "+7$phone", 1)
        askCode(stat, "+7$phone", 2)
        val limit = askCode(stat, "+7$phone", 3)
        assertEquals(listOf(true, "", true, "Лимит SMS исчерпан"), limit.take(4))

        var login: Pair<String, Boolean>? = null
        stat.LoginByPhoneOurSMS_sendKey(phone, Stubs.lastTexted(phone)) { mess, ok -> login = mess to ok }
        waitUntil { login != null }
        assertEquals("" to true, login)
        assertTrue(stat.loginKeyJSONautorizacia.isLogin())
    }

    @Test
    fun unknownPhoneAnswersTheServersError() {
        assertEquals(listOf(false, "Пользователь с таким номером не найден", false, "", ""),
            askCode(Login_Stat(context), "+79990000001", 0))
    }
}
