/*
 * Drives the profile and document screens of the running app against the stubs, and checks each
 * result both on screen and in what the stub API returns. Every test but the last goes through
 * start(): a fresh account is logged in, optional server-side setup runs, then MainActivity is
 * launched and a drawer entry is opened. The keys() helper logs the same account in again through
 * the API, so assertions can query the server directly. Pickers are answered through Robolectric
 * shadows that serve or collect content-uri streams. Native graphics mode lets greenAt read real
 * pixels from the drawn window.
 */
package ru.telsadex.pravorostamobile.User

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.telsadex.pravorostamobile.AppStart
import ru.telsadex.pravorostamobile.SosRepliesStopped
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Global.model.Keychain
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.MainActivity
import ru.telsadex.pravorostamobile.SplashActivity
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitForText
import ru.telsadex.pravorostamobile.waitUntil

/** The profile's and documents' jobs, each from the app's start with a stored login (JOBS.md 9–15). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class ProfileJobsTest {
    /**
     * Has no activity of its own: AppStart.launch in start() puts MainActivity into it, so every
     * UI helper needs start() to have run first.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val repliesStopped = SosRepliesStopped()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set only by start(); answerPicker and greenAt throw if they are used before it.
     */
    private lateinit var main: ActivityScenario<MainActivity>
    /**
     * Holds (email, password, phone) from Stubs.login; keys(), useUpTextedCodes and the tests read
     * it.
     */
    private lateinit var account: Triple<String, String, String>

    /** The screen's control comes before the drawer's rows in the tree. */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    /**
     * The index counts editable nodes in tree order across the whole screen, so on the profile
     * 0..2 are the three names and 3 is the phone. performTextReplacement overwrites whatever the
     * field already holds.
     */
    private fun field(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun keys(): String {
        // The email is URL-encoded because of its '@'; the passwords used here are plain letters
        // and digits, so they go in raw.
        val k = Stubs.api("login&account=${URLEncoder.encode(account.first, "UTF-8")}&pass=${account.second}")
        // Gives a suffix for API_code queries; the test calls it again for each request rather
        // than keeping the keys.
        return "&user_id=${k.getString("user_id")}&user_key=${k.getString("key_open")}"
    }

    /** Logs a new account in, then (after [before]) starts the app and opens the menu's entry. */
    private fun start(menuEntry: String?, before: () -> Unit = {}) {
        // The account is set before before() runs, so setup lambdas can use its phone and keys().
        account = Stubs.login()
        // Server-side state set here, such as spent codes or a signed contract, is already in
        // place when the app first loads its screens.
        before()
        main = AppStart.launch(compose)
        // The "Объекты" tab title shows that the main screen is up; only then is the menu button
        // tapped.
        compose.waitForText("Объекты")
        compose.onNodeWithContentDescription("Меню").performClick()
        // With null, the drawer header "КЛИЕНТ" is the sign that the drawer is open; openProfile
        // then taps the avatar instead of an entry.
        compose.waitForText(menuEntry ?: "КЛИЕНТ")
        // onLast picks the drawer row, which comes after any control on the screen with the same
        // text (see click, which takes the first).
        if (menuEntry != null) compose.onAllNodes(hasText(menuEntry) and hasClickAction()).onLast().performClick()
    }

    private fun openProfile() {
        start(null)
        compose.onAllNodesWithContentDescription("avatar").onFirst().performClick()
        // The profile counts as loaded once the account's email is shown.
        compose.waitForText(account.first)
    }

    private fun useUpTextedCodes() = repeat(3) {
        // Each phone-login request waits for its answer before the next one, so all three reach
        // the server in order, with indices 0, 1 and 2. Run as start's setup, they leave the limit
        // spent before the app asks for a code.
        var done = false
        Login_Stat(app).LoginByPhoneOurSMS(account.third, "device", "", it) { _, _, _, _, _ -> done = true }
        waitUntil { done }
    }

    /** Answers the picker the screen opened (GetContent, CreateDocument) with the uri. */
    private fun answerPicker(uri: Uri) = main.onActivity { activity ->
        val asked = shadowOf(activity).nextStartedActivityForResult
        // The screen must have started a picker for a result first; receiveResult then hands
        // RESULT_OK and the uri to the launcher that asked.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** A green picture, as a picker's content uri gives it. */
    private fun greenPng(): Uri {
        val png = ByteArrayOutputStream()
        // A 40×40 bitmap filled with pure green; PNG is lossless, so drawn pixels come back
        // exactly as Color.GREEN unless they are blended or scaled.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, png)
        val uri = Uri.parse("content://media/green.png")
        // The resolver now serves these bytes for the uri, as a gallery picker's answer would.
        shadowOf(app.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        return uri
    }

    /** Whether the screen, drawn as on a device, is green amid the first node so described. */
    private fun greenAt(description: String): Boolean {
        // Takes the centre of the first match's bounds in window coordinates, e.g. a node spanning
        // x 100..180 gives x 140.
        val middle = compose.onAllNodesWithContentDescription(description).onFirst().fetchSemanticsNode().boundsInWindow.center
        var pixel = 0
        main.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap is the decor view's size, and that view sits at the window origin, so
            // window coordinates index the bitmap directly.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            pixel = bitmap.getPixel(middle.x.toInt(), middle.y.toInt())
        }
        // The match is exact, so an unloaded image or a placeholder gives false; callers retry
        // through waitUntil until the picture appears.
        return pixel == Color.GREEN
    }

    /** Server round trips are waited for in real time (compose's waits count in its own clock). */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Fetches the server's copy of the user, with keys obtained afresh on each call.
     */
    private fun userInfo() = Stubs.api("get_user_info" + keys())

    @Test
    fun logoutDeletesTheKeysAndRestartsTheApp() {
        openProfile()
        // restart() ends the process after queuing the launcher's activity: the test's security
        // manager turns that end into an exception. The start without a stored login is StartTest's.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            // This turns the exit into an exception that carries the status code.
            override fun checkExit(status: Int) { throw SecurityException("exit $status") }
        })
        // Tapped through its click action, so the end comes back here rather than through the gesture's coroutine.
        val exit = try {
            // The semantics action runs onClick on this thread, so the exception thrown at exit
            // reaches this try; if no exit happens, the value is null and the assert below fails.
            compose.onAllNodes(hasText("Выйти") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick); null
        } catch (e: SecurityException) { e.message } finally { System.setSecurityManager(null) }
        assertEquals("exit 0", exit)
        // Logging out must have removed the stored login key.
        assertNull(Keychain(app).getVal("login_key"))
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        // The restart intent must clear the task, so the flag bit is tested against the mask.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun profileSavesNamesAndPhoneAndShowsTheUploadedAvatar() {
        openProfile()
        // "9" plus the last nine digits of nanoTime, zero-padded, gives ten digits, e.g.
        // …012345678 becomes 9012345678. It differs on each run, so no other account holds it;
        // UserStatTest shows that a phone already used by another account is refused.
        val newPhone = "9" + (System.nanoTime() % 1_000_000_000).toString().padStart(9, '0')
        field(0, "Петров"); field(1, "Пётр"); field(2, "Петрович"); field(3, "+7$newPhone")
        compose.onAllNodesWithContentDescription("avatar").onFirst().performClick()
        answerPicker(greenPng())
        // onNode requires exactly one clickable "Сохранить"; the scroll brings it into the
        // 780dp-high window.
        compose.onNode(hasText("Сохранить") and hasClickAction()).performScrollTo().performClick()
        // The server is polled until the avatar path is filled in; only then is the user read once
        // for the asserts.
        waitUntil { userInfo().getString("avatar").isNotEmpty() }
        val user = userInfo()
        // The server's three name fields, then the first arr_info entry's value, are compared as
        // one list of four.
        assertEquals(listOf("Петров", "Пётр", "Петрович", "+7$newPhone"), listOf("last_name", "first_name", "middl_name").map { user.getString(it) } +
            user.getJSONArray("arr_info").getJSONObject(0).getString("value"))
        // A green centre proves the avatar shown is the picture that was uploaded.
        waitUntil { greenAt("avatar") }
        // Reloaded from the site: each name in its own field, the loading overlay gone.
        waitUntil { !shown("Загрузка...") }
        // The first three editable nodes' texts are read from their semantics, after the screen's
        // reload from the site.
        assertEquals(listOf("Петров", "Пётр", "Петрович"), (0..2).map { compose.onAllNodes(hasSetTextAction())[it].fetchSemanticsNode().config[SemanticsProperties.EditableText].text })
    }

    @Test
    fun changedPasswordIsTheOneTheSiteTakes() {
        openProfile()
        click("Поменять пароль")
        field(0, "newpass1"); field(1, "newpass1")
        click("Поменять")
        compose.waitForText("Пароль изменен")
        // The site's own login with the new password must return an open key.
        assertTrue(Stubs.api("login&account=${URLEncoder.encode(account.first, "UTF-8")}&pass=newpass1").getString("key_open").isNotEmpty())
    }

    @Test
    fun phoneIsVerifiedByTheTextedCode() {
        start("Подтвердить телефон")
        compose.waitForText("Ожидайте СМС")
        // Exactly one text must reach the outbox, the one the screen sent when it opened; a second
        // text would keep this waiting until it times out.
        waitUntil { JSONArray(Stubs.get("/sms/outbox?phone=${account.third}")).length() == 1 }
        field(0, Stubs.lastTexted(account.third))
        click("Подтвердить телефон")
        compose.waitForText("Номер телефона успешно подтвержден")
    }

    @Test
    fun afterThe12HourLimitThePhoneIsVerifiedByTheUsersOwnSms() {
        // The codes are spent before the app starts, so the screen goes straight to verification
        // by the user's own SMS.
        start("Подтвердить телефон") { useUpTextedCodes() }
        compose.waitForText("Подтвердите номер телефона")
        compose.waitForText("+79000000000")
        click("Отправить")
        val sms = shadowOf(app).nextStartedActivity
        val code = sms.getStringExtra("sms_body")!!
        // The number and the body are checked together: the SMS must go to that number with a
        // non-empty code.
        assertEquals("smsto:+79000000000" to true, sms.dataString to code.isNotEmpty())
        // This stub page records an SMS from the account's phone with the code; the next line
        // gives the app up to 30 s of real time to act on it.
        Stubs.get("/sms/inbox?from=${account.third}&text=$code")
        compose.waitForText("Номер телефона успешно подтвержден", 30_000)
    }

    @Test
    fun signedContractIsListedOpenedAndSaved() {
        // Filled in by the setup lambda; it is read only after start() returns.
        var name = ""
        start("Договора SOS") {
            val post = URL("${Stubs.SITE}/json_mobile_api/?API_code=set_dogovor_wizard" + keys()).openConnection() as HttpURLConnection
            // With doOutput set, HttpURLConnection sends a POST carrying the JSON body below.
            post.doOutput = true
            post.outputStream.use { it.write("""{"TarifId": 1, "strBirthday": "1990-01-01"}""".toByteArray()) }
            assertEquals(200, post.responseCode)
            Stubs.api("request_sign_dogovor_sms" + keys())
            // The contract is signed on the server with the last texted code, without going
            // through the app.
            Stubs.api("sign_dogovor_sms&key=${Stubs.lastTexted(account.third)}" + keys())
            // The first entry of the contract list is the one just signed.
            name = JSONArray(Stubs.get("/json_mobile_api/?API_code=get_dogovor_list" + keys())).getJSONObject(0).getString("file")
        }
        compose.waitForText(name)
        // Going back while the contract still downloads is no failure to show.
        Stubs.get("/contracts/slow?s=2" + keys())
        click(name)
        // The save button and the loading overlay together show that the download is still
        // running.
        compose.waitUntil(10000) { shown("Сохранить договор") && shown("Загрузка...") }
        // A system back press goes through the activity's back dispatcher.
        main.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle() // the screen is gone
        // Sleeping in real time lets the abandoned download finish or fail before the check that
        // no error is shown.
        Thread.sleep(3000)
        compose.waitForText(name)
        compose.onNodeWithText("Не удалось загрузить договор").assertDoesNotExist()
        // Opening the contract again starts a new download.
        click(name)
        // The page pictures are PdfRenderer's, which has no native backend under Robolectric:
        // the save button turns on once the PDF is downloaded.
        waitUntil { compose.onAllNodes(hasText("Сохранить договор") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://documents/dogovor.pdf")
        // The resolver collects into saved whatever the app writes to this uri.
        shadowOf(app.contentResolver).registerOutputStream(target, saved)
        click("Сохранить договор")
        answerPicker(target)
        waitUntil { saved.size() > 0 }
        // The saved file must match the server's PDF byte for byte.
        assertArrayEquals(URL("${Stubs.SITE}/json_mobile_api/?API_code=read_dogovor_pdf&file=$name" + keys()).readBytes(), saved.toByteArray())
    }

    @Test
    fun scansAreAddedShownAndDeleted() {
        start("Сканы документов")
        // The list has loaded empty: "Нет данных" is shown and the loading text is gone.
        waitUntil { shown("Нет данных") && !shown("Загрузка...") }
        click("Добавить фото")
        answerPicker(greenPng())
        waitUntil { !shown("Нет данных") }
        // The server lists exactly one scan after the upload.
        assertEquals(1, JSONArray(Stubs.get("/json_mobile_api/?API_code=get_scan_doc_list" + keys())).length())
        // The scan's picture is the first node whose content description is empty.
        waitUntil { greenAt("") }
        val picture = hasContentDescription("")
        // The delete control is the clickable node next to the picture, or nested inside a sibling
        // of it; onNode needs exactly one such node.
        compose.onNode(hasClickAction() and (hasAnySibling(picture) or hasAnyAncestor(hasAnySibling(picture)))).performClick()
        waitUntil { shown("Нет данных") }
        // After the delete, the server's scan list is empty again.
        assertEquals(0, JSONArray(Stubs.get("/json_mobile_api/?API_code=get_scan_doc_list" + keys())).length())
    }

    @Test
    fun pushTokenReachesTheSite() {
        // FirebaseMessaging hands out no token without Google Play services: the app's side from
        // the token on, as requestPushToken joins it.
        val globalClass = GlobalClass(app)
        // The login goes through the GlobalClass's own loginStat, so its user_Stat sends the token
        // with that login.
        Stubs.login(globalClass.loginStat)
        // null means "no answer yet", distinct from false, which would be a refusal.
        var accepted: Boolean? = null
        globalClass.user_Stat.updatePushToken("push-token-1") { accepted = it }
        waitUntil { accepted != null }
        assertTrue(accepted!!)
    }
}
