/*
 * Runs the payment tab end to end through MainActivity with Compose tests. openPayTab logs in,
 * launches the app through AppStart, opens the "Оплата" tab and waits for a contract's balance.
 * The helpers then move through the screens as a user would. click waits out the loading overlay.
 * payWithChosenCard passes the card screen and returns the URL the WebView was given. submitCard
 * posts the gateway form, and back returns to the list. The gateway helper calls the gateway's
 * REST methods directly, changing its state without the app.
 */
package ru.telsadex.pravorostamobile.PayAlfabank

import android.app.Application
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.telsadex.pravorostamobile.AppStart
import ru.telsadex.pravorostamobile.SosRepliesStopped
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.MainActivity
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitForText

/**
 * Jobs 24–27 (tab "Оплата") from the app's start. Robolectric's WebView loads no page: a test reads
 * the URL the WebView is given and fetches that gateway page itself, posting the card form where the
 * user would fill it in; the WebViewClient's decisions are asked of it directly.
 */
@RunWith(RobolectricTestRunner::class)
// A phone's screen, so that every button of the list is on it.
@Config(qualifiers = "w360dp-h780dp")
class PaymentJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val repliesStopped = SosRepliesStopped()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var main: ActivityScenario<MainActivity>

    /**
     * Taking the Login_Stat as a parameter lets a test keep it and later read its URL suffix and
     * user_id.
     */
    private fun openPayTab(login: Login_Stat = Login_Stat(app)) {
        Stubs.login(login)
        main = AppStart.launch(compose)
        compose.waitForText("Объекты")
        compose.onNode(hasText("Оплата") and hasClickAction()).performClick()
        // The first contract's balance is the sign that the contract list has loaded.
        compose.waitForText("баланс: -1500р.")
    }

    /** A tap on the text once the loading overlay (which swallows taps) is gone, as a user waits for it. */
    private fun click(text: String) {
        // waitForIdle comes first, so an overlay shown by the previous action is composed before
        // the check for its absence.
        compose.waitForIdle()
        compose.waitUntil(10000) { compose.onAllNodesWithText("Загрузка...").fetchSemanticsNodes().isEmpty() }
        // useUnmergedTree finds the text even where it is merged into its button's node.
        compose.onNodeWithText(text, useUnmergedTree = true).performClick()
    }

    /** Оплатить on the contract, then on the card screen once its cards are in. */
    private fun payWithChosenCard(choose: String = "Новая карта или СБП"): String {
        click("Оплатить")
        compose.waitForText(choose)
        // The new-card entry is already selected when the screen opens, so only another card needs
        // a tap.
        if (choose != "Новая карта или СБП") click(choose)
        click("Оплатить")
        return formUrl()
    }

    private fun webView(): WebView {
        var found: WebView? = null
        // onActivity runs the search on the activity's thread, and the search repeats until the
        // WebView is in the window.
        compose.waitUntil(10000) { main.onActivity { found = find(it.window.decorView) }; found != null }
        return found!!
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null.
     */
    private fun find(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    /**
     * The shadow holds the last URL the WebView was asked to load, which is the gateway form.
     */
    private fun formUrl(): String = shadowOf(webView()).lastLoadedUrl

    /** The user fills in the gateway's form with a new card, its save box checked. */
    private fun submitCard(formUrl: String): String {
        val form = URL(formUrl).openConnection() as HttpURLConnection
        form.doOutput = true
        form.outputStream.write("pan=4111111111111111&expiry=12/30&cvc=123&save=on".toByteArray())
        // Returns the gateway's reply page as text, which tests search for its result message.
        return form.inputStream.readBytes().toString(Charsets.UTF_8)
    }

    private fun back() {
        compose.onNodeWithContentDescription("Назад").performClick()
        // The "баланс:" prefix matches any contract, so this returns as soon as the list is back.
        compose.waitForText("баланс:")
    }

    /**
     * A minimal main-frame GET request with a gesture; only the URL differs between calls.
     */
    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun job24_contractsShowDebtAndBalanceAndTheAmountLeadsToCardChoice() {
        openPayTab()
        compose.onNodeWithText("Охрана квартиры").assertExists()
        compose.onNodeWithText("баланс: -800р.").assertExists()
        // Only the organisation with a merchant at the gateway takes payments; its field holds the debt.
        compose.onAllNodesWithText("Оплатить").assertCountEquals(1)
        // The field prefilled with the debt takes the amount to pay, and the gateway form then
        // shows 250 as 250.00.
        compose.onNodeWithText("1500").performTextReplacement("250")
        click("Оплатить")
        // The card screen must open before the second Оплатить, which leads to the gateway form.
        compose.waitForText("Выберите карту для оплаты:")
        click("Оплатить")
        assertTrue(URL(formUrl()).readText().contains("Сумма: 250.00 р."))
    }

    @Test
    fun job25_oneOffPaymentWithANewCardSavesItAndOffersItNextTime() {
        openPayTab()
        val form = payWithChosenCard()
        // A new card's form comes with the save box already checked.
        assertTrue(URL(form).readText().contains("name=\"save\" checked"))
        // The gateway is a billing stand-in: the payment is never made, the debt stays.
        assertTrue(submitCard(form).contains("Платёж не проведён"))
        // The form's bank-app and SBP links leave the WebView for the bank's app; its own pages stay.
        val view = webView()
        val client = shadowOf(view).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(view, request("sbp://qr.nspk.ru/AS1000")))
        // A true return means the client handled the link itself, and the started activity carries
        // the link as its data.
        assertEquals("sbp://qr.nspk.ru/AS1000", shadowOf(app).nextStartedActivity.dataString)
        // The gateway form's own URL returns false and so loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, request(form)))
        // A bank app that isn't installed: the link's browser fallback opens in the WebView.
        val bankApp = "intent://pay#Intent;scheme=bank;package=ru.bank.app;S.browser_fallback_url=https%3A%2F%2Fbank.example%2Fpay;end"
        assertTrue(client.shouldOverrideUrlLoading(view, request(bankApp)))
        assertEquals("https://bank.example/pay", shadowOf(view).lastLoadedUrl)
        back()
        // The balance is unchanged after the form was posted.
        compose.onNodeWithText("баланс: -1500р.").assertExists()
        click("Оплатить")
        compose.waitForText("4111-11XX-XXXX-1111")
        // The saved card and the new-card entry are both offered on the next payment.
        compose.onNodeWithText("Новая карта или СБП").assertExists()
    }

    @Test
    fun job26_aSavedCardIsDeleted() {
        openPayTab()
        submitCard(payWithChosenCard())
        back()
        click("Оплатить")
        compose.waitForText("4111-11XX-XXXX-1111")
        click("Удалить карту")
        // Deletion is awaited through the masked number disappearing; the delete button then goes
        // too, as no saved card is left.
        compose.waitUntil(10000) { compose.onAllNodesWithText("4111-11XX-XXXX-1111").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Удалить карту").assertDoesNotExist()
        compose.onNodeWithText("Новая карта или СБП").assertExists()
    }

    @Test
    fun job27_autoPaymentIsConnectedThroughTheGatewayFormThenCancelled() {
        openPayTab()
        // Index 0 is the first contract's button, and "OK" confirms the dialog that this tap
        // opens.
        compose.onAllNodesWithText("Подключить авто платеж")[0].performClick()
        click("OK")
        val form = URL(formUrl()).readText()
        // The auto-payment form names the contract, carries 1500.00 and contains "checked". The
        // whole form text serves as the failure message.
        assertTrue(form, form.contains("Авто платеж по договору") && form.contains("Сумма: 1500.00 р.") && form.contains("checked"))
        back()
        // Back on the list, the contract shows the connected auto-payment with its monthly sum.
        compose.waitForText("Авто платеж 1500.00 р. в месяц подключен")
        click("Отменить")
        // After cancelling, both contracts offer "Подключить авто платеж" again, hence two nodes.
        compose.waitUntil(10000) { compose.onAllNodesWithText("Подключить авто платеж").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Отменить").assertDoesNotExist()
    }

    @Test
    fun anAmountUnderOneRubleIsRefused() {
        openPayTab()
        compose.onNodeWithText("1500").performTextReplacement("0.5")
        click("Оплатить")
        // 0.5 is under the minimum, so the error shows and the card screen never opens.
        compose.waitForText("Минимальная сумма платежа 1р.")
        compose.onNodeWithText("Выберите карту для оплаты:").assertDoesNotExist()
    }

    @Test
    fun demoModeRefusesPayment() {
        // There is no Stubs.login here: the app is entered through its demo mode.
        main = AppStart.launch(compose)
        compose.waitForText("ДЕМО-режим")
        click("ДЕМО-режим")
        compose.waitForText("Объекты")
        compose.onNode(hasText("Оплата") and hasClickAction()).performClick()
        compose.waitForText("Иванов И.И.")
        click("Подключить авто платеж")
        // The refusal shows instead of the confirmation dialog.
        compose.waitForText("Недоступно в Демо Режиме")
        compose.onNodeWithText("Подключить авто платеж?").assertDoesNotExist()
    }

    @Test
    fun aSavedCardPaysByItsBindingAndANewOneIsSavedOnlyWhenAsked() {
        openPayTab()
        submitCard(payWithChosenCard())
        back()
        val saved = URL(payWithChosenCard("4111-11XX-XXXX-1111")).readText()
        // Paying with the saved card gives a form with the masked card and no card number field.
        assertTrue(saved, saved.contains("Карта 411111**1111") && !saved.contains("Номер карты"))
        back()
        click("Оплатить")
        compose.waitForText("4111-11XX-XXXX-1111")
        click("Новая карта или СБП")
        // The clickable node beside "Сохранить карту" is the save box, and this tap unchecks it.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Сохранить карту")), useUnmergedTree = true).performClick()
        click("Оплатить")
        val unsaved = URL(formUrl()).readText()
        // With the box unchecked, the new-card form has a card number field and no "checked".
        assertTrue(unsaved, unsaved.contains("Номер карты") && !unsaved.contains("checked"))
    }

    @Test
    fun aGatewayErrorIsShownOnTheCardScreen() {
        val login = Login_Stat(app)
        openPayTab(login)
        submitCard(payWithChosenCard())
        back()
        click("Оплатить")
        compose.waitForText("4111-11XX-XXXX-1111")
        // The card is unbound elsewhere (another phone) while this screen still offers it.
        var suffix = ""
        // The callback's second value is this login's suffix for API queries, reused here to read
        // the merchant credentials.
        login.getStrLoginURL { _, s -> suffix = s }
        val merchant = JSONArray(Stubs.get("/json_mobile_api/?API_code=get_pay_merchant$suffix")).getJSONObject(0)
        val creds = "userName=${merchant.getString("userName")}&password=${merchant.getString("password")}"
        // clientId is this login's user_id, so the bindings are the ones the app showed.
        val bindings = gateway("getBindings.do", "$creds&clientId=${login.loginKeyJSONautorizacia.user_id}")
        gateway("unBindCard.do", "$creds&bindingId=" + bindings.getJSONArray("bindings").getJSONObject(0).getString("bindingId"))
        // The card screen still lists the unbound card, so paying with it gets the gateway's
        // error.
        click("Оплатить")
        compose.waitForText("Связка не найдена")
        // The error leaves the user on the card screen.
        compose.onNodeWithText("Выберите карту для оплаты:").assertExists()
    }

    private fun gateway(method: String, form: String): JSONObject {
        // The gateway's URL is Stubs.SITE with ":8780" replaced by ":8781".
        val rest = URL(Stubs.SITE.replace(":8780", ":8781") + "/payment/rest/$method").openConnection() as HttpURLConnection
        rest.doOutput = true
        rest.outputStream.write(form.toByteArray())
        // The reply is parsed as a JSON object; for getBindings.do it carries a "bindings" array.
        return JSONObject(rest.inputStream.readBytes().toString(Charsets.UTF_8))
    }
}
