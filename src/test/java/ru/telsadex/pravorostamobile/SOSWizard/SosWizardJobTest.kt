package ru.telsadex.pravorostamobile.SOSWizard

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telsadex.pravorostamobile.AppStart
import ru.telsadex.pravorostamobile.SosRepliesStopped
import ru.telsadex.pravorostamobile.Global.func.convertMillisToDate
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.MainActivity
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitForText
import ru.telsadex.pravorostamobile.waitUntil

/** Job 23: the SOS contract wizard, from the SOS screen of a logged-in user without a contract. */
@RunWith(RobolectricTestRunner::class)
class SosWizardJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val repliesStopped = SosRepliesStopped()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val loginStat = Login_Stat(app)
    private val thisYear = Calendar.getInstance().get(Calendar.YEAR)
    private val today = convertMillisToDate(System.currentTimeMillis())
    private lateinit var phone: String
    private lateinit var main: ActivityScenario<MainActivity>

    /**
     * A new account with its phone verified by a texted code (the SOS screen offers the wizard only
     * then), `codes` codes texted to it in all; the app started on the SOS screen.
     */
    private fun sosScreenWithoutContract(codes: Int) {
        phone = Stubs.login(loginStat).third
        repeat(codes) {
            var sent = false
            loginStat.VerificationPhoneOurSMS(phone, "", "") { _, _, _ -> sent = true }
            waitUntil { sent }
        }
        Stubs.api("sms_our_gate&phone=$phone&val=${Stubs.lastTexted(phone)}")
        // A device of its own: the SOS key made from it is this account's, which the contract's SOS state needs.
        main = AppStart.launch(compose, deviceId = "%016x".format(System.nanoTime()))
        compose.waitForText("Заключить договор", 20000)
    }

    /** Taps a button, scrolled into view where it sits in a scrolling form (not on a bar over it). */
    private fun click(text: String) {
        val button = compose.onNodeWithText(text)
        runCatching { button.performScrollTo() }
        button.performClick()
    }

    private fun closeAlert(title: String, text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(title).assertExists()
        compose.onNodeWithText("OK").performClick()
    }

    /** Types into the empty field showing the hint: the first one on the screen, or the last. */
    private fun type(hint: String, text: String, last: Boolean = false) {
        val fields = compose.onAllNodes(hasSetTextAction() and hasAnyDescendant(hasText(hint)), useUnmergedTree = true)
        (if (last) fields.onLast() else fields.onFirst()).performScrollTo().performTextInput(text)
    }

    private fun toggle(label: String) = compose.onNode(hasClickAction() and hasAnySibling(hasText(label, substring = true)) and
        SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performScrollTo().performClick()

    /** Opens the date picker of a date shown and turns its year wheel (first..first+count-1) to the year. */
    private fun pickYear(date: SemanticsNodeInteraction, first: Int, count: Int, year: Int) {
        date.performScrollTo().performClick()
        compose.waitForText("Отмена")
        // The wheel's middle row is the one chosen, one below the row scrolled to the top.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(thisYear.toString())))
            .performScrollToIndex(count + year - first - 1)
        compose.onNodeWithText("OK").performClick()
    }

    /** Step 1 (the first tariff) and step 2 (a birthday that many years ago, consent) up to step 3. */
    private fun toStep3(yearsOld: Int) {
        click("Заключить договор")
        compose.waitForText("Базовый")
        click("Базовый")
        click("Далее..")
        compose.waitForText("Даю согласие")
        pickYear(compose.onNodeWithText(today), thisYear - 120, 121, thisYear - yearsOld)
        toggle("Даю согласие")
        click("Далее..")
        compose.waitForText("Паспорт")
    }

    private fun fillName() {
        type("Фамилия", "Иванов"); type("Имя", "Иван"); type("Отчество", "Иванович")
    }

    private fun fillPassport() {
        type("Серия и номер", "4500 123456"); type("Кем выдан", "ОВД")
        pickYear(compose.onAllNodesWithText(today).onFirst(), 1900, 201, thisYear - 10)
    }

    private fun awaitContract() {
        compose.waitForText("Сохранить договор")
        compose.waitUntil(10000) { runCatching { compose.onNodeWithText("Сохранить договор").assertIsEnabled() }.isSuccess }
    }

    /** Steps 1-3 for a customer of 30 up to the contract of step 4. */
    private fun adultToContract() {
        toStep3(yearsOld = 30)
        fillName()
        fillPassport()
        type("Город", "Москва"); type("Улица", "Ленина"); type("Дом", "1")
        click("Далее..")
        awaitContract()
    }

    private fun loginSuffix(): String {
        var suffix = ""
        loginStat.getStrLoginURL { _, s -> suffix = s }
        return suffix
    }

    @Test
    fun wizardLeadsFromTheSosScreenToASignedContract() {
        sosScreenWithoutContract(codes = 1)
        adultToContract()

        // Saving hands the downloaded contract to the place the user picks.
        click("Сохранить договор")
        val picker = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        val place = Uri.parse("content://documents/dogovor.pdf")
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(place, saved)
        main.onActivity { shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(place)) }
        compose.waitForIdle()
        val pdf = saved.toString("ISO-8859-1")
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Zakazchik: Ivanov Ivan Ivanovich"))

        click("Подписать договор")
        compose.waitForText("Новое СМС [")
        compose.onNode(hasSetTextAction()).performTextInput(Stubs.lastTexted(phone))
        click("Подписать договор")
        closeAlert("Успех", "Договор подписан")
        click("Далее..")
        compose.waitForText("Успех!")
        click("Завершить")
        compose.waitForText("Нет оплаты", 20000)
        assertTrue(Stubs.api("get_sos_click" + loginSuffix()).getJSONObject("key").getString("guid_1c_dogovor").isNotEmpty())
    }

    @Test
    fun step3AsksForTheChildUnder18AndForEveryPassportField() {
        sosScreenWithoutContract(codes = 1)
        toStep3(yearsOld = 10)
        compose.onNodeWithText("Ф.И.О. законного представителя").assertExists()
        click("Далее..")
        closeAlert("Все поля обязательны к заполнению", "Введите Ф.И.О. ребенка")

        fillName()
        type("Фамилия", "Иванов", last = true); type("Имя", "Пётр", last = true); type("Отчество", "Иванович", last = true)
        type("Серия и номер", "II-АБ 123456", last = true); type("Кем выдан", "ЗАГС", last = true)
        pickYear(compose.onAllNodesWithText(today).onLast(), 1900, 201, thisYear - 9)
        type("Город", "Тула", last = true); type("Улица", "Мира", last = true); type("Дом", "7", last = true)
        type("Сын, дочь, опекаемый", "сын")
        toggle("Адрес регистрации совпадает")
        click("Далее..")
        closeAlert("Все поля обязательны к заполнению", "Введите паспортные данные")

        fillPassport()
        click("Далее..")
        awaitContract()
        // The child's data is sent, and the child's address stands for the customer's.
        val record = Stubs.api("get_dogovor_wizard" + loginSuffix())
        assertEquals("Пётр", record.getJSONObject("child_F_I_O").getString("first_name"))
        assertEquals("Тула", record.getJSONObject("propiska").getString("Gorod"))
    }

    @Test
    fun aWrongCodeDoesNotSignAndAtThe12HourLimitTheUsersOwnSmsDoes() {
        sosScreenWithoutContract(codes = 2)
        adultToContract()
        click("Подписать договор")
        compose.waitForText("Новое СМС [")
        compose.onNode(hasSetTextAction()).performTextInput("000000")
        click("Подписать договор")
        closeAlert("Ошибка", "Неверный код")
        compose.onNodeWithText("Для подписания договора введите код из СМС").assertExists()
        assertTrue(compose.onAllNodesWithText("Далее..").fetchSemanticsNodes().isEmpty())

        // Three codes in 12 hours: the next request leads to signing by the user's own SMS.
        compose.onNodeWithContentDescription("Назад").performClick()
        awaitContract()
        click("Подписать договор")
        closeAlert("Ошибка", "За 12 часов")
        compose.waitForText("Подпишите договор")
        click("Подписать")
        val sms = shadowOf(app).nextStartedActivity
        assertEquals("smsto", sms.data!!.scheme)
        val key = sms.getStringExtra("sms_body")!!
        Stubs.get("/sms/inbox?from=$phone&text=" + URLEncoder.encode(key, "UTF-8"))
        closeAlert("Успех", "Договор подписан")
        click("Далее..")
        compose.waitForText("Успех!")
    }
}
