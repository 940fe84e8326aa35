/*
 * Walks PayAlfabankViewModel through card choice and auto-payment against the stubs.
 * loadedViewModel logs in, calls update and waits until isUpdate is set and loading has ended. The
 * later steps rely on listPaySumm then holding the orders' debts. Card lists are read through a
 * helper that waits for an expected size, because alfabankGetCard and DeleteCard fill
 * listAlfabankCard only after the test's call returns.
 */
package ru.telsadex.pravorostamobile.PayAlfabank

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.PayAlfabank.viewmodel.PayAlfabankViewModel
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class PayAlfabankViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun loadedViewModel(): PayAlfabankViewModel {
        val globalClass = GlobalClass(context)
        Stubs.login(globalClass.loginStat)
        val vm = PayAlfabankViewModel(globalClass, LoginViewModel(globalClass))
        vm.update()
        waitUntil { vm.isUpdate && !vm.loadingViewModel.isLoading }
        return vm
    }

    private fun cards(vm: PayAlfabankViewModel, count: Int): List<String> {
        waitUntil { vm.listAlfabankCard.size == count && !vm.loadingViewModel.isLoading }
        // A selected card gets a leading "*", so one string shows both the order of the cards and
        // the selection.
        return vm.listAlfabankCard.map { (if (it.isSelected) "*" else "") + it.displayLabel }
    }

    @Test
    fun cardChoiceOffersSavedCardsFirstThenNewCard() {
        val vm = loadedViewModel()
        assertEquals(listOf("1500", "800"), vm.listPaySumm.map { it.str })
        vm.setPayData(0)
        vm.alfabankGetCard()
        // With no saved card, only the new-card entry is offered, and it is selected.
        assertEquals(listOf("*Новая карта или СБП"), cards(vm, 1))

        var formUrl: String? = null
        // The argument is a phone number. The callback's third value is the gateway form URL,
        // which is also kept in AlfabankPayformUrl.
        vm.AlfabankRegPay("9001234567") { _, _, url -> formUrl = url }
        waitUntil { formUrl != null }
        assertEquals(formUrl, vm.AlfabankPayformUrl)
        // The user fills in the gateway's form with the card saved; the gateway takes no money.
        val form = URL(formUrl).openConnection() as HttpURLConnection
        form.doOutput = true
        form.outputStream.write("pan=4111111111111111&expiry=12/30&cvc=123&save=on".toByteArray())
        form.inputStream.readBytes()

        vm.alfabankGetCard()
        // After the form is posted with save=on, the masked card is listed first and selected,
        // ahead of the new-card entry.
        assertEquals(listOf("*4111-11XX-XXXX-1111", "Новая карта или СБП"), cards(vm, 2))
        vm.DeleteCard()
        // DeleteCard removes the selected card, and the selection falls back to the new-card
        // entry.
        assertEquals(listOf("*Новая карта или СБП"), cards(vm, 1))
    }

    @Test
    fun autoPaymentGoesFromSiteRegistrationToTheGatewayForm() {
        val vm = loadedViewModel()
        vm.setPayRequrentData(0)
        // The auto-payment sum is formatted with two decimals.
        assertEquals("1500.00", vm.requrentSumm)
        var orderNumber: String? = null
        // On success, mess carries the site's order number, which AlfabankRegRequrentPay then
        // takes as its second argument.
        vm.sendRegRequrentPayToSite { ok, mess -> assertTrue(mess, ok); orderNumber = mess }
        waitUntil { orderNumber != null }

        var result: Triple<Boolean, String, String>? = null
        vm.AlfabankRegRequrentPay("9001234567", orderNumber!!) { ok, mess, url -> result = Triple(ok, mess, url) }
        waitUntil { result != null }
        assertEquals(Triple(true, "", vm.AlfabankPayformUrl), result)
        assertTrue(vm.AlfabankPayformUrl.startsWith("http"))
    }
}
