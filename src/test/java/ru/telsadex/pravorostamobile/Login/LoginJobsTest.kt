/*
 * Runs each login path from the app's start under Robolectric: password login, the password
 * reminder, codes texted to the phone, and the user's own SMS after the 12-hour limit. It also
 * covers demo mode, push keys and routes carried through the intent, registration, contacts,
 * refused input and a stored key that check refuses. startAtLogin launches through the splash and
 * waits until the login screen's "ДЕМО-режим" is shown. The helpers click, field and
 * logInWithPassword then act as a user would. Results are read from the screen, from the started
 * intents that Robolectric records, and from the stubs' SMS outbox and API.
 */
package ru.telsadex.pravorostamobile.Login

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.telsadex.pravorostamobile.AppStart
import ru.telsadex.pravorostamobile.SosRepliesStopped
import ru.telsadex.pravorostamobile.Global.model.Keychain
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitForText
import ru.telsadex.pravorostamobile.waitUntil

/** The login screens' jobs, each from the app's start (JOBS.md 2, 4–8). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class LoginJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Stops SOS socket replies after each test so a late reply cannot stall the next test's
     * idling.
     */
    @get:Rule
    val repliesStopped = SosRepliesStopped()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * A text can sit on more than one clickable node, such as a header link and a button; the last
     * one in tree order is tapped.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()

    /**
     * Fields are addressed by their place among the editable nodes in tree order, and each one's
     * whole text is replaced.
     */
    private fun field(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun startAtLogin(splashIntent: Intent.() -> Unit = {}) {
        AppStart.launch(compose, splashIntent = splashIntent)
        // "ДЕМО-режим" is in the login screen's bottom bar, so it marks that screen as reached.
        compose.waitForText("ДЕМО-режим")
    }

    private fun logInWithPassword(email: String, pass: String) {
        click("Логин/пароль")
        compose.onNodeWithText("Логин").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(pass)
        // The tap is made on the "Войти" button of the password form opened by "Логин/пароль".
        click("Войти")
    }

    @Test
    fun loginAndPasswordOpenTheMainScreen() {
        val (email, pass, _) = Stubs.newAccount()
        startAtLogin()
        logInWithPassword(email, pass)
        compose.waitForText("Объекты")
    }

    @Test
    fun wrongPasswordAlertOffersTheReminderScreen() {
        val (email, _, _) = Stubs.newAccount()
        startAtLogin()
        logInWithPassword(email, "wrong-pass")
        compose.waitForText("Неверный логин или пароль")
        // Only the wrong-password alert offers "Напомнить пароль", and its action leads to the
        // reminder screen.
        click("Напомнить пароль")
        compose.waitForText("ВОССТАНОВЛЕНИЕ ПАРОЛЯ")
    }

    @Test
    fun textedCodeLogsInAndANewOneComesAfter60Seconds() {
        val (_, _, phone) = Stubs.newAccount()
        startAtLogin()
        compose.onNodeWithText("Телефон").performTextInput("+7$phone")
        click("Войти")
        compose.waitForText("Код отправлен")
        compose.onNodeWithText("Мы отправили SMS с кодом на номер +7$phone").assertExists()
        // After a code is sent, the resend button counts down from 60 seconds.
        compose.waitForText("Новое СМС [60]")
        // The Compose clock is moved 61 seconds ahead, past the countdown, so the resend button
        // acts.
        compose.mainClock.advanceTimeBy(61_000)
        click("Новое СМС")
        // The outbox holds the first code and the resent one, so a length of 2 shows the resend
        // reached the site.
        waitUntil { JSONArray(Stubs.get("/sms/outbox?phone=$phone")).length() == 2 }
        // The most recent code is the one typed, which proves the resent code logs in.
        compose.onNodeWithText("СМС").performTextInput(Stubs.lastTexted(phone))
        click("Авторизация")
        compose.waitForText("Объекты")
    }

    @Test
    fun afterThe12HourLimitTheUsersOwnSmsToTheGateLogsIn() {
        val (_, _, phone) = Stubs.newAccount()
        val loginStat = Login_Stat(app)
        // Three requests are made directly with try counts 0, 1 and 2, so the app's next request
        // meets the 12-hour limit.
        repeat(3) {
            var done = false
            loginStat.LoginByPhoneOurSMS(phone, "device", "", it) { _, _, _, _, _ -> done = true }
            waitUntil { done }
        }
        startAtLogin()
        compose.onNodeWithText("Телефон").performTextInput("+7$phone")
        click("Войти")
        compose.waitForText("Для авторизации")
        compose.waitForText("+79000000000")
        // Tapping the gate number copies it and shows an alert, which must be closed before
        // "Отправить" can be tapped.
        click("+79000000000")
        compose.waitForText("Телефон скопирован в буфер обмена")
        click("OK")
        click("Отправить")
        val sms = shadowOf(app).nextStartedActivity
        // Sending opens the SMS app with the gate number as recipient and the login code as the
        // body.
        assertEquals("smsto:+79000000000", sms.dataString)
        val code = sms.getStringExtra("sms_body")!!
        assertTrue(code.isNotEmpty())
        // The stub inbox is told that the user's phone sent that code, as the gate would receive
        // it.
        Stubs.get("/sms/inbox?from=$phone&text=$code")
        // The app logs in on its own once the site sees the SMS, so the wait is given 30 seconds.
        compose.waitForText("Объекты", 30_000)
    }

    @Test
    fun demoModeOpensTheMenuWithTheScreensDemoData() {
        startAtLogin()
        // The bottom bar lies below the form.
        assertTrue(compose.onNodeWithText("ДЕМО-режим").getBoundsInRoot().top > compose.onNodeWithText("Войти").getBoundsInRoot().bottom)
        click("ДЕМО-режим")
        // "2 вызова" is demo data of the first screen shown; the payment, objects and menu screens
        // then show their own demo values.
        compose.waitForText("2 вызова")
        click("Оплата")
        compose.waitForText("П0000001 (Договор № 1 от 01.01.2001г.)")
        click("Объекты")
        compose.waitForText("Входная дверь")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.waitForText("+79111111111")
        click("Иван")
        compose.waitForText("Иванович")
    }

    @Test
    fun pushKeysOpenTheNotificationScreenAfterStart() {
        Stubs.login()
        // Push message keys in the splash intent make the app open the notification screen after
        // start.
        AppStart.launch(compose) { putExtra("google.message_id", "1"); putExtra("from", "sender") }
        compose.waitForText("Уведомления")
        compose.waitForText("Режим работы")
    }

    @Test
    fun routeFromTheIntentIsKeptThroughLoginAndOpenedAfter() {
        val (email, pass, _) = Stubs.newAccount()
        // The route given to the splash survives the login screens and opens once login succeeds.
        startAtLogin { putExtra("open_route", "notification_screen") }
        logInWithPassword(email, pass)
        compose.waitForText("Режим работы")
    }

    @Test
    fun registrationReminderAndContacts() {
        // Unique values from nanoTime let repeated runs register new accounts.
        val email = "reg${System.nanoTime()}@example.ru"
        // "89" plus nine zero-padded digits gives 11 digits: for a remainder of 1234567 the phone
        // is 89001234567.
        val phone = "89" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')
        startAtLogin()
        click("Логин/пароль")
        click("Регистрация")
        compose.waitForText("ДАННЫЕ ДЛЯ РЕГИСТРАЦИИ")
        field(0, email); field(1, "secret1"); field(2, "secret1"); field(3, phone)
        click("Регистрация")
        compose.waitForText("Проверьте электронную почту $email")
        // Logging in through the API with the new credentials returns a key, so the account exists
        // on the site.
        assertTrue(Stubs.api("login&account=${URLEncoder.encode(email, "UTF-8")}&pass=secret1").getString("key_open").isNotEmpty())

        compose.onNodeWithContentDescription("Назад").performClick()
        click("Логин/пароль")
        click("Напомнить пароль")
        field(0, email)
        click("Напомнить пароль")
        compose.waitForText("Пароль отправлен на $email")
        click("OK")

        compose.onNodeWithContentDescription("Назад").performClick()
        click("Контакты")
        click("+70000000000")
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
        click("www.company.example")
        // The site button opens the address with an http scheme added in front of the shown text.
        assertEquals("http://company.example", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun emptyPhoneAndEmailAreRefusedOnTheScreen() {
        startAtLogin()
        click("Войти")
        compose.waitForText("Укажите номер телефона")
        click("OK")
        click("Логин/пароль")
        click("Регистрация")
        compose.waitForText("ДАННЫЕ ДЛЯ РЕГИСТРАЦИИ")
        click("Регистрация")
        // The registration form refuses an empty email on screen before any request is sent.
        compose.waitForText("Укажите адрес электронной почты.")
    }

    @Test
    fun aStoredKeyThatCheckRefusesLeadsToTheLoginScreen() {
        // A stored key whose key_open the check refuses must not let the app past the login
        // screen.
        Keychain(app).putVal("login_key", JSONObject().put("user_id", "1").put("key_open", "refused").put("key_secret", "x"))
        startAtLogin()
        compose.onNodeWithText("Выберите способ авторизации:").assertExists()
    }
}
