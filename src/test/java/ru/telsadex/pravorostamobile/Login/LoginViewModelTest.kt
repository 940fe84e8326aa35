/*
 * Tests LoginViewModel's phone and password logins against the stub site, without any UI. An
 * ANDROID_ID is stored before each test, as a device would have one. askCode requests a code and
 * waits for both the limit flag and the end of loading. The tests cover the SMS texts and try
 * counter, the limit on the fourth code in 12 hours, logging in with the last code, an unknown
 * phone and a refused password.
 */
package ru.telsadex.pravorostamobile.Login

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Robolectric starts with no ANDROID_ID, so one is set before each test.
     */
    @Before
    fun deviceId() {
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6a7b")
    }

    /**
     * Returns the callback's flag, which is true once the 12-hour SMS limit is reached.
     */
    private fun askCode(vm: LoginViewModel): Boolean {
        var isEndOf12hSMS: Boolean? = null
        vm.loginPhoneOurSMS { isEndOf12hSMS = it }
        waitUntil { isEndOf12hSMS != null && !vm.loadingViewModel.isLoading }
        return isEndOf12hSMS!!
    }

    @Test
    fun textedCodeLogsInAndTheFourthCodeIn12hAnswersTheLimit() {
        val (_, _, phone) = Stubs.newAccount()
        val vm = LoginViewModel(GlobalClass(context))
        vm.set_loginPhone("+7$phone")
        assertFalse(askCode(vm))
        assertEquals("Код отправлен" to "Мы отправили SMS с кодом на номер +7$phone", vm.smsRsTitle to vm.smsRsText)
        // Each code that is sent raises the try counter by one.
        assertEquals(1, vm.cntTrySMSLogin)
        askCode(vm)
        askCode(vm)
        // The fourth request within 12 hours hits the limit, and the view model switches its title
        // to the limit text.
        assertTrue(askCode(vm))
        assertEquals("Лимит SMS исчерпан", vm.smsRsTitle)

        // The most recent code still logs in after the limit is reached.
        vm.set_smsOurKEY(Stubs.lastTexted(phone))
        vm.loginPhoneOurSMS_sendKey()
        waitUntil { vm.isLogin }
        // The view model's openKey equals the one Login_Stat stored.
        assertEquals(vm.globalClass.loginStat.getOpenKey(), vm.openKey)
    }

    @Test
    fun unknownPhoneShowsTheServersErrorAndNoText() {
        val vm = LoginViewModel(GlobalClass(context))
        vm.set_loginPhone("+79990000001")
        assertFalse(askCode(vm))
        assertEquals("Пользователь с таким номером не найден" to "", vm.alertViewModel.Mess to vm.smsRsText)
        // A refused phone is not counted as a try and leaves the SMS text empty.
        assertEquals(0, vm.cntTrySMSLogin)
    }

    @Test
    fun refusedPasswordOffersTheReminder() {
        val (email, _, _) = Stubs.newAccount()
        val vm = LoginViewModel(GlobalClass(context))
        vm.set_login(email)
        vm.set_password("wrong")
        vm.login()
        waitUntil { vm.alertViewModel.isAlert && !vm.loadingViewModel.isLoading }
        // The alert carries the title, the server's message, and an action to open the password
        // reminder.
        assertEquals(listOf("Ошибка", "Неверный логин или пароль", "Напомнить пароль"),
            listOf(vm.alertViewModel.Title, vm.alertViewModel.Mess, vm.alertViewModel.ActionText))
        assertFalse(vm.isLogin)
    }
}
