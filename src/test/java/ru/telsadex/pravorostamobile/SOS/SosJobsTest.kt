/*
 * Drives the app's SOS screens, home-screen widget and tracking service from the app's start under
 * Robolectric and Compose, and checks each result both on screen and in what the stub site and SOS
 * server recorded. customer() must run first in every test: it builds the account and fills suffix
 * and phone, which frames(), photos() and every direct site call depend on. The UI is then reached
 * through start() or protectedScreen(). The device string ties the launch, the widget's ANDROID_ID
 * and the server's key to one account.
 */
package ru.telsadex.pravorostamobile.SOS

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor
import ru.telsadex.pravorostamobile.AppStart
import ru.telsadex.pravorostamobile.SosRepliesStopped
import ru.telsadex.pravorostamobile.MainActivity
import ru.telsadex.pravorostamobile.R
import ru.telsadex.pravorostamobile.SOS.Widget.SOSWidgetReceiver
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.MySocketSender
import ru.telsadex.pravorostamobile.SOS.model.location.LocationService
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitForText
import ru.telsadex.pravorostamobile.waitUntil

/** Jobs 16–22 (SOS) from the app's start, against the site and SOS server stubs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp") // a phone's screen: the drawer's entries fit on it
class SosJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val repliesStopped = SosRepliesStopped()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // A device of its own (its id is the SOS key), as the server gives one key to one account.
    private val device = Random.nextBytes(8).joinToString("") { "%02x".format(it) }
    /**
     * Query tail with user_id and user_key from the site's login reply; empty until customer()
     * runs.
     */
    private var suffix = ""
    private var phone = ""

    /** A fresh account logged in on this device; its phone verified, its SOS contract signed and paid, this device's id its SOS key, the SOS activated. */
    private fun customer(activated: Boolean = true) {
        // Stubs.login makes a fresh account, and each step below needs the one before it: phone,
        // wizard record, SMS signing of that record, payment, key, activation.
        val (email, pass, phone10) = Stubs.login()
        phone = phone10
        val keys = Stubs.api("login&account=$email&pass=$pass")
        suffix = "&user_id=${keys.getString("user_id")}&user_key=${keys.getString("key_open")}"
        // The site's phone_verified reply carries a text, and sending that text as an SMS from the
        // account's phone is what verifies the number.
        Stubs.get("/sms/inbox?from=$phone&text=" + Stubs.api("phone_verified&phone=$phone$suffix").getString("file"))
        post("set_dogovor_wizard$suffix", JSONObject().put("TarifId", 1).put("strBirthday", "1990-01-01"))
        Stubs.api("request_sign_dogovor_sms$suffix")
        Stubs.api("sign_dogovor_sms&key=${Stubs.lastTexted(phone)}$suffix")
        Stubs.get("/sos/paid?$suffix")
        Stubs.api("set_sos_key&key=$device$suffix")
        // With activated = false the key is set, but activation is left to the app.
        if (activated) Stubs.api("activate_sos$suffix")
    }

    /**
     * Reading the input stream is what makes HttpURLConnection send the request, and it throws on
     * an error status; the bytes it returns go unused.
     */
    private fun post(query: String, body: JSONObject) =
        (URL("${Stubs.SITE}/json_mobile_api/?API_code=$query").openConnection() as HttpURLConnection).run {
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toString().toByteArray()) }
            inputStream.readBytes()
        }

    private fun start() = AppStart.launch(compose, device)

    /** The customer's SOS screen once registered with the SOS server (a customer without photos is asked for them first). */
    private fun protectedScreen(): ActivityScenario<MainActivity> {
        // The 30 s for the first wait covers the app's start and its registration with the SOS
        // server.
        val main = start()
        compose.waitForText("Нет фото", 30000)
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("Под защитой")
        return main
    }

    /** What the SOS server got from this account's key. */
    private fun frames(type: Int? = null): List<JSONObject> =
        JSONArray(Stubs.get("/sos/frames?$suffix")).let { all -> (0 until all.length()).map { all.getJSONObject(it) } }.filter { type == null || it.getInt("type") == type }

    /**
     * Accuracy is a Float here, and 0x05 frames carry it back as an integer: 30f is checked as 30.
     */
    private fun fix(lat: Double, lon: Double, accuracy: Float) =
        Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; this.accuracy = accuracy; time = System.currentTimeMillis() }

    @Test
    fun sosScreenRegistersWithTheServerAndShowsTheState() {
        customer()
        protectedScreen()
        // Unknown to the SOS server at first: 0x02 → 0x01, then 0x04 with the verified phone → 0x00.
        assertEquals(listOf(1), frames(2).map { it.getInt("reply") }.distinct())
        // listOf demands exactly one 0x04 frame, and it must carry the account's phone.
        assertEquals(listOf(phone to 0), frames(4).map { it.getString("phone") to it.getInt("reply") })
        // Tapping the state label runs a connection check, and its fresh 0x02 is now answered
        // 0x00.
        compose.onNodeWithText("Под защитой").performClick()
        compose.waitForText("Соединение с сервером проверено!")
        assertEquals(0, frames(2).last().getInt("reply"))
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("2 вызова").performClick()
        compose.waitForText("Включено 2 нажатий в месяц.")
    }

    @Test
    fun holdingSosSendsTheAlarmWithTheLocationAndTracksItForItsTime() {
        customer()
        val manager = app.getSystemService(LocationManager::class.java)!!
        val locations = shadowOf(manager)
        // The fix is simulated before the screen opens, so a location is already known when the
        // alarm fires.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(fix(55.75, 37.62, 30f))
        protectedScreen()
        val button = compose.onAllNodesWithText("SOS")[0] // the button; the title and the tab read SOS too
        // down() without up() holds the finger, and both texts must appear while it is held.
        button.performTouchInput { down(center) }
        compose.waitForText("Удерживайте кнопку 1")
        compose.waitForText("Отправлен экипаж Группы Быстрого Реагирования")
        button.performTouchInput { up() }
        val sos = frames(5).single()
        assertEquals(listOf(55.75, 37.62, 30), listOf(sos.getDouble("lat"), sos.getDouble("lon"), sos.getInt("accuracy")))
        compose.waitForText("1 вызов")

        // Robolectric records started services without running them, so the test takes the app's
        // intent and drives LocationService itself.
        val tracking = shadowOf(app).nextStartedService
        assertEquals("ACTION_START", tracking.action)
        Robolectric.buildService(LocationService::class.java, tracking).create().startCommand(0, 1)
        // New coordinates tell the 0x06 tracking frame apart from the alarm's fix; a delta of 0.0
        // asks for the exact value.
        locations.simulateLocation(fix(55.76, 37.63, 10f))
        waitUntil { frames(6).isNotEmpty() }
        assertEquals(55.76, frames(6).single().getDouble("lat"), 0.0)

        // 1,801,000 ms is 30 min 1 s on the compose clock, so tracking must end within 30 minutes
        // for the stop text to show.
        compose.mainClock.advanceTimeBy(1801_000)
        compose.waitForText("Отслеживание местоположение прекращено")
        // nextStartedService consumes intents in order: after ACTION_START was taken above, the
        // next one must be the stop.
        assertEquals("ACTION_STOP", shadowOf(app).nextStartedService.action)
        // The countdown starts over for the next alarm; without a location fix it carries the preset point.
        compose.onNodeWithText("OK").performClick()
        // Nulling every provider's last known location leaves the app with no fix.
        for (provider in manager.allProviders) locations.setLastKnownLocation(provider, null)
        button.performTouchInput { down(center) }
        compose.waitForText("Удерживайте кнопку 3")
        compose.waitForText("Отправлен экипаж Группы Быстрого Реагирования")
        button.performTouchInput { up() }
        val preset = frames(5).last()
        assertEquals(listOf(53.4187302, 58.9619179, 1686), listOf(preset.getDouble("lat"), preset.getDouble("lon"), preset.getInt("accuracy")))
    }

    @Test
    fun aWaitingServerHasTheSosActivated() {
        customer(activated = false)
        start()
        // 0x04 → 0x03: the app asks the site to activate the SOS (activate_sos), then 0x02 → 0x00.
        compose.waitForText("Ждем активацию", 30000)
        compose.waitForText("Нет фото", 30000) // asked once protected
        // Every 0x04 reply in this run is 0x03, and the probe after activation ends with 0x00.
        assertEquals(listOf(3), frames(4).map { it.getInt("reply") }.distinct())
        assertEquals(0, frames(2).last().getInt("reply"))
        // Replies lost from then on: the connection check fails and the state reads so, not waiting again.
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("Под защитой")
        // A null delegate leaves the sender with nobody to hand replies to.
        MySocketSender.INSTANCE.delegate = null
        compose.onNodeWithText("Под защитой").performClick()
        // Moving the compose clock on by 12 s lets the check's wait for a reply run out.
        compose.mainClock.advanceTimeBy(12_000)
        compose.waitForText("Ошибка подключения!")
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("Нет соединения")
    }

    @Test
    fun howItWorksShowsTheSitesPage() {
        customer()
        val main = protectedScreen()
        compose.onNodeWithText("Как это").performClick()
        compose.waitForText("Как это работает")
        fun webViews(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.children?.flatMap { webViews(it) }?.toList().orEmpty()
        var page = ""
        // singleOrNull keeps page empty while there are zero or several WebViews. With no
        // rendering, the HTML is read from what the app passed to loadDataWithBaseURL.
        waitUntil { main.onActivity { page = webViews(it.window.decorView).singleOrNull()?.let { w -> shadowOf(w).lastLoadDataWithBaseURL?.data }.orEmpty() }; page.isNotEmpty() }
        assertTrue(page.contains("Как работает кнопка SOS"))
    }

    @Test
    fun photosAreUploadedShownAndDeletedAndATooLargeOneIsRefused() {
        customer()
        val main = protectedScreen()
        menu("Фото SOS")
        compose.waitForText("Нет данных")
        val resolver = shadowOf(app.contentResolver)
        // The PNG constant is decoded and registered as the stream behind the picked URI, so the
        // upload reads real image bytes.
        pick(main, Uri.parse("content://picker/me.png").also { resolver.registerInputStream(it, Base64.getDecoder().decode(PNG).inputStream()) })
        val photo = hasContentDescription("") // the photo, loaded from sos_image.php, takes its own 20 px height
        // The wait lasts up to 10 s, and exactly one such node must exist and measure 20 high.
        compose.waitUntil(10000) { compose.onAllNodes(photo).fetchSemanticsNodes().singleOrNull()?.boundsInRoot?.height == 20f }
        assertEquals(1, photos())
        // onNode requires a single clickable node beside the photo; clicking it deletes the photo
        // from both the screen and the site.
        compose.onNode(hasClickAction() and hasAnySibling(photo)).performClick()
        compose.waitForText("Нет данных")
        assertEquals(0, photos())

        pick(main, Uri.parse("content://picker/big.jpg").also { // the picker's provider tells its size
            // Only a cursor with a SIZE of 10,000,000 bytes is registered, and no stream; that
            // size alone brings the refusal, and the site's list stays at 0.
            resolver.setCursor(it, RoboCursor().apply { setColumnNames(listOf(OpenableColumns.SIZE)); setResults(arrayOf(arrayOf<Any>(10_000_000L))) })
        })
        compose.waitForText("Файл слишком большой")
        assertEquals(0, photos())
    }

    /**
     * Counts this account's photo list straight from the site's API, not from the screen.
     */
    private fun photos() = JSONArray(Stubs.get("/json_mobile_api/?API_code=get_sos_photo_list$suffix")).length()

    @Test
    fun tariffIsChanged() {
        customer()
        protectedScreen()
        menu("Сменить тариф")
        compose.waitForText("Семейный") // the list loaded, its overlay gone
        compose.onNodeWithText("Семейный").performClick()
        compose.onAllNodesWithText("Сменить тариф")[0].performClick() // the screen's button (the drawer's entry is the other)
        compose.waitForText("Тариф изменён на «Семейный»")
        // Read back from the site, tarif_info's id is now the string "2".
        assertEquals("2", Stubs.api("get_sos_click$suffix").getJSONObject("tarif_info").getString("id"))
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        // The counter follows the new tariff: it shows "5 вызовов" where tariff 1 gave "2 вызова".
        compose.waitForText("5 вызовов")
    }

    @Test
    fun widgetTapAsksToConfirmAndTheSecondTapSendsSos() {
        customer()
        MySocketSender.INSTANCE.delegate = null // the widget's process has no screen
        // The device id the app reads is made equal to device, the key customer() registered with
        // set_sos_key.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply { setProviderEnabled(LocationManager.GPS_PROVIDER, true); simulateLocation(fix(55.75, 37.62, 30f)) }
        // What a device does at the app's start and Robolectric leaves undone: its process carries the
        // package's name, and the manifest's startup provider (WorkManager, which Glance runs on) is created.
        app.applicationInfo.processName = app.packageName
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")
        // The home screen puts the widget there.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val receiver = ComponentName(app, SOSWidgetReceiver::class.java)
        // Binds widget id 1 to SOSWidgetReceiver; every later lookup uses getViewFor(1).
        widgets.addBoundWidget(1, AppWidgetProviderInfo().apply { provider = receiver; initialLayout = R.layout.glance_default_loading_layout })
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        fun views(v: View): List<View> = listOf(v) + (v as? ViewGroup)?.children?.flatMap { views(it) }?.toList().orEmpty()
        // Returns false while the host has no view for id 1 yet, so it can be polled from the
        // start.
        fun shows(text: String) = widgets.getViewFor(1)?.let { views(it) }.orEmpty().any { it is TextView && it.text.toString() == text }
        // first() throws when no view has a click listener, so tap() is called only after the
        // wanted text shows.
        fun tap() = views(widgets.getViewFor(1)).first { it.hasOnClickListeners() }.performClick()

        waitUntil(20000) { shows("SOS") }
        tap()
        waitUntil { shows("Подтвердить?") }
        tap()
        waitUntil { frames(5).isNotEmpty() }
        // The account's whole log is a probe and then the alarm: the widget sends no 0x04
        // registration.
        assertEquals(listOf(2, 5), frames().map { it.getInt("type") })
        assertEquals(listOf(55.75, 37.62), frames(5).single().let { listOf(it.getDouble("lat"), it.getDouble("lon")) })
        assertEquals("ACTION_START", shadowOf(app).nextStartedService.action)
        waitUntil { shows("SOS") }
    }

    private fun menu(entry: String) {
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.waitForIdle() // the drawer slides in
        compose.onNodeWithText(entry).performClick()
    }

    /**
     * Answers the picker the app launched with RESULT_OK and the photo's URI as data.
     * nextStartedActivityForResult consumes that launch, so each pick needs its own tap.
     */
    private fun pick(main: ActivityScenario<MainActivity>, photo: Uri) {
        compose.onNodeWithText("Добавить фото").performClick()
        main.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))
        }
    }

    private companion object {
        /**
         * Base64 of the image served behind me.png.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAACgAAAAUCAIAAABwJOjsAAAAJElEQVR4nGO4rK8/IIhh1OJRi0ctHrV41OJRi0ctHrV45FgMABNYuU6DrnkKAAAAAElFTkSuQmCC"
    }
}
