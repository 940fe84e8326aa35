/*
 * Checks SOSWizardViewModel's step-3 validation offline, then its whole flow against the site
 * stub: the tariff list, sending the record, the contract PDF URL and signing with the texted
 * code. Validation failures are read from alertViewModel.Mess, which names the first missing
 * field.
 */
package ru.telsadex.pravorostamobile.SOSWizard

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Constant.Constants
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.SOSWizard.viewmodel.SOSWizardViewModel
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.User.viewmodel.UserViewModel
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class SOSWizardViewModelTest {
    private val globalClass = GlobalClass(ApplicationProvider.getApplicationContext<Context>())
    private val loginViewModel = LoginViewModel(globalClass)
    private val vm = SOSWizardViewModel(globalClass, loginViewModel, UserViewModel(globalClass, loginViewModel))

    /**
     * Today minus the given years, so ages stay right whenever the test runs: 30 years gives an
     * adult and 10 a child.
     */
    private fun yearsAgo(years: Int): Date = Calendar.getInstance().apply { add(Calendar.YEAR, -years) }.time

    /**
     * Fills every customer field that step 3 checks for an adult; Kvartira is left out and step 3
     * still passes, so it is not required.
     */
    private fun customerFilled() {
        vm.zakazchik_F_I_O.last_name("Иванов"); vm.zakazchik_F_I_O.first_name("Иван"); vm.zakazchik_F_I_O.middl_name("Иванович")
        vm.passport.SeriyaNomer("4500 123456"); vm.passport.KemVidano("ОВД"); vm.passport.DateVidachi(yearsAgo(5))
        vm.propiska.Gorod("Москва"); vm.propiska.Ulica("Ленина"); vm.propiska.Dom("1")
    }

    @Test
    fun step3NamesTheFirstMissingPassportField() {
        vm.DateBirthday(yearsAgo(30))
        customerFilled()
        // Blanking KemVidano alone is enough to fail step 3.
        vm.passport.KemVidano("")
        assertFalse(vm.isStep3_Ok(true))
        assertEquals("Введите паспортные данные", vm.alertViewModel.Mess)
        vm.passport.KemVidano("ОВД")
        assertTrue(vm.isStep3_Ok(true))
    }

    @Test
    fun underEighteenNeedsTheChildsData() {
        vm.DateBirthday(yearsAgo(10))
        customerFilled()
        assertFalse(vm.isStep3_Ok(true))
        assertEquals("Введите Ф.И.О. ребенка", vm.alertViewModel.Mess)
        vm.child_F_I_O.last_name("Иванов"); vm.child_F_I_O.first_name("Пётр"); vm.child_F_I_O.middl_name("Иванович")
        vm.svidetelstvoRogdeni.SeriyaNomer("II-АБ 123"); vm.svidetelstvoRogdeni.KemVidano("ЗАГС"); vm.svidetelstvoRogdeni.DateVidachi(yearsAgo(9))
        // isSameAddress(true) is set in place of filling the child's address fields.
        vm.propiska_child.isSameAddress(true)
        assertFalse(vm.isStep3_Ok(true))
        // With the name, certificate and address given, the relation is the last missing child
        // field.
        assertEquals("Укажите кем Вам приходится ребенок", vm.alertViewModel.Mess)
        vm.child_is_my("сын")
        assertTrue(vm.isStep3_Ok(true))
    }

    @Test
    fun wizardSendsTheDataOpensTheContractAndSignsByCode() {
        val (email, pass, phone) = Stubs.newAccount()
        var logged: Boolean? = null
        // Login runs asynchronously, and logged turns non-null when the callback fires, whatever
        // the outcome.
        globalClass.loginStat.Login(email, pass) { _, ok -> logged = ok }
        waitUntil { logged != null }
        vm.getSosTarifi()
        waitUntil { vm.listSosTarifInfoJSON.isNotEmpty() }
        vm.SelectTarifId(vm.listSosTarifInfoJSON[0].id)
        vm.DateBirthday(yearsAgo(30))
        customerFilled()

        vm.sendWizardDataToSite()
        // pdfDocURL turns non-empty once the site has saved the record, and it points at
        // get_dogovor_pdf for the logged-in user.
        waitUntil { vm.pdfDocURL.isNotEmpty() }
        assertTrue(vm.pdfDocURL.startsWith("${Constants.SITE_API_URL}/?API_code=get_dogovor_pdf&user_id="))
        assertTrue(vm.readDogovorWizardJSON.id > 0 && vm.sign_key.isNotEmpty())

        // A device always has an ANDROID_ID; Robolectric starts without one.
        Settings.Secure.putString(globalClass.context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        var isEndOf12hSMS: Boolean? = null
        // The callback gets whether the 12-hour SMS limit was reached; only its arrival is
        // awaited, and its value is not checked.
        vm.SignDogovorOurSMS { isEndOf12hSMS = it }
        waitUntil { isEndOf12hSMS != null }
        // The code the site texted to the account's phone is entered before the key is sent.
        vm.set_smsOurKEY(Stubs.lastTexted(phone))
        vm.SignDogovorOurSMS_sendKey()
        // The alert marks that sending the key has finished, after which is_dogovor_sign must be
        // true.
        waitUntil { vm.alertViewModel.isAlert }
        assertTrue(vm.is_dogovor_sign())
    }
}
