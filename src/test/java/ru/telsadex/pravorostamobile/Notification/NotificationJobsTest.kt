/*
 * Covers notifications through the whole app: the SOS banner's detail with its HTML, its link and
 * its read mark, the menu dot, and push messages shown by PushNotificationService. The helpers
 * read state from outside the screen. newOnSite asks the stub site whether a notification is still
 * new, and menuDot draws the activity and looks for the dot's red among the menu button's pixels.
 * webView finds the detail's WebView in the view tree, and waitForTitle waits for a screen title
 * to appear or go. Each test logs in through the shared Login_Stat before it launches the app, so
 * the app and the helpers use the same account.
 */
package ru.telsadex.pravorostamobile.Notification

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.telsadex.pravorostamobile.AppStart
import ru.telsadex.pravorostamobile.SosRepliesStopped
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.MainActivity
import ru.telsadex.pravorostamobile.Push.PushNotificationService
import ru.telsadex.pravorostamobile.SplashActivity
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitForText
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val repliesStopped = SosRepliesStopped()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shared by the tests' logins and newOnSite, so the site is queried for the same account the
     * app uses.
     */
    private val loginStat = Login_Stat(app)

    private fun newOnSite(title: String): Boolean {
        var login = ""
        loginStat.getStrLoginURL { _, suffix -> login = suffix }
        val list = JSONArray(Stubs.get("/json_mobile_api/?API_code=get_notification$login"))
        // Takes the first notification with that title and throws if there is none; isNew is the
        // site's unread flag.
        return (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("title") == title }.getBoolean("isNew")
    }

    /** Whether the menu button shows its dot (drawn in the theme's primary red). */
    private fun menuDot(main: ActivityScenario<MainActivity>): Boolean {
        compose.waitForIdle()
        // The button's bounds in the window are the region searched in the drawn bitmap.
        val button = compose.onNodeWithContentDescription("Меню").fetchSemanticsNode().boundsInWindow
        var red = false
        main.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Any pixel in the button exactly equal to 0xD32F2F counts as the dot; a near shade
            // does not match.
            red = (button.left.toInt() until button.right.toInt()).any { x -> (button.top.toInt() until button.bottom.toInt()).any { y ->
                bitmap.getPixel(x, y) == android.graphics.Color.rgb(0xD3, 0x2F, 0x2F) } }
        }
        return red
    }

    /**
     * A depth-first search that returns the first WebView found under the view, or null.
     */
    private fun webView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** Waits until the screen titled so is shown (shown = true) or gone (false). */
    private fun waitForTitle(title: String, shown: Boolean = true) =
        compose.waitUntil(10000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() == shown }

    @Test
    fun sosBannerOpensTheDetailWithItsHtmlAndLinkAndMarksItRead() {
        Stubs.login(loginStat)
        val main = AppStart.launch(compose)
        compose.waitForText("Месяц охраны в подарок")
        compose.onNodeWithText("Месяц охраны в подарок").performClick()
        compose.waitForText("Подробнее")
        // The detail loads its HTML with loadDataWithBaseURL, and the shadow keeps the last data
        // passed.
        main.onActivity { assertEquals("<p>При оплате за год — месяц в подарок.</p>",
            shadowOf(webView(it.window.decorView)).lastLoadDataWithBaseURL.data) }
        // Opening the banner marks the notification titled "Акция" as read on the site; the test
        // polls because the request is asynchronous.
        waitUntil { !newOnSite("Акция") }
        compose.onNodeWithText("Подробнее").performClick()
        val link = shadowOf(app).nextStartedActivity
        // The first tap starts an ACTION_VIEW intent for the link.
        assertEquals(Intent.ACTION_VIEW to "https://www.site.example/akcii", link.action to link.dataString)
        // With no app for the link, the tap says so instead of crashing.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("Подробнее").performClick()
        compose.waitForText("Нет приложения, чтобы открыть ссылку")
        shadowOf(app).checkActivities(false)
    }

    @Test
    fun menuDotStaysUntilEveryNewNotificationInTheListIsRead() {
        Stubs.login(loginStat)
        val main = AppStart.launch(compose)
        compose.waitForText("Месяц охраны в подарок")
        assertTrue(menuDot(main))
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Уведомления").performClick()
        compose.waitForText("Изменился режим работы офиса")
        // The drawer has slid out of sight.
        compose.waitUntil(10000) { compose.onNodeWithText("КЛИЕНТ").fetchSemanticsNode().boundsInRoot.right <= 0f }
        // Each of the three new notifications is opened and closed in turn, and the dot must be
        // gone only after all three.
        for (anons in listOf("Изменился режим работы офиса", "Вышла версия 2.0", "Месяц охраны в подарок")) {
            compose.onNodeWithText(anons).performScrollTo().performClick()
            waitForTitle("Уведомление")
            compose.onNodeWithContentDescription("Назад").performClick()
            // Waiting for the title to go ensures the list is back before the next item is tapped.
            waitForTitle("Уведомление", shown = false)
        }
        assertFalse(menuDot(main))
    }

    @Test
    fun aPushMessageShowsANotificationWhoseTapOpensTheNotificationScreen() {
        Stubs.login(loginStat)
        val service = Robolectric.setupService(PushNotificationService::class.java)
        // Setting "gcm.n.e" to "1" makes RemoteMessage treat the bundle as a notification message
        // and read its title and body from the gcm.n keys.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Новое уведомление"); putString("gcm.n.body", "Откройте приложение")
        }))
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Exactly one notification is posted for the first message.
        val shown = notifications.allNotifications.single()
        assertEquals("Новое уведомление", shadowOf(shown).contentTitle)
        // A message with a text alone is shown too.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "Без заголовка") }))
        assertTrue(notifications.allNotifications.any { shadowOf(it).contentText == "Без заголовка" })
        // Sending the notification's PendingIntent records a started activity, which must be the
        // splash.
        shown.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, tap.component?.className)
        // Relaunching with the tap's extras shows that they lead to the notification screen and
        // its list.
        AppStart.launch(compose) { putExtras(tap) }
        compose.waitForText("Изменился режим работы офиса")
    }
}
