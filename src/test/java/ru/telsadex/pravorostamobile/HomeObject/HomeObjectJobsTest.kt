/*
 * Drives the "Объекты" tab through the whole app under Robolectric, checking each result against
 * what the stub site stores. Each test logs a fresh account into the stubs and launches the app
 * from the splash screen via openObjects. It then taps through the screen and waits for texts as a
 * user would. Where a tap should change data on the site, the test reads the first object back
 * from the stubs' API with the same login suffix the app uses.
 */
package ru.telsadex.pravorostamobile.HomeObject

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.AppStart
import ru.telsadex.pravorostamobile.SosRepliesStopped
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitForText

@RunWith(RobolectricTestRunner::class)
class HomeObjectJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val repliesStopped = SosRepliesStopped()

    /**
     * The login query suffix of the account openObjects logged in; firstObject appends it so the
     * stub answers for that account.
     */
    private lateinit var login: String

    /** A fresh account logged in, the app started and the tab "Объекты" open on its first object. */
    private fun openObjects() {
        val loginStat = Login_Stat(ApplicationProvider.getApplicationContext())
        Stubs.login(loginStat)
        // The suffix is captured before the launch, so it matches the keys the app then finds
        // stored.
        loginStat.getStrLoginURL { _, suffix -> login = suffix }
        AppStart.launch(compose)
        compose.waitForText("Объекты")
        compose.onNodeWithText("Объекты").performClick()
        // "Входная дверь" is a sensor of the first object, so seeing it means that object's
        // sensors are on screen.
        compose.waitForText("Входная дверь")
    }

    /**
     * Reads the account's first object as the site holds it now, so tests can check what a tap
     * sent.
     */
    private fun firstObject(): JSONObject =
        JSONArray(Stubs.get("/json_mobile_api/?API_code=object$login")).getJSONObject(0)

    @Test
    fun objectsTabShowsSensorsAndAnotherObjectCanBeChosen() {
        openObjects()
        // Tapping the current object's name opens the chooser; the second object's address
        // confirms the list is shown.
        compose.onNodeWithText("Квартира").performClick()
        compose.waitForText("ГСК Северный, бокс 12")
        compose.onNodeWithText("Гараж").performClick()
        compose.waitForText("Ворота")
        // Once the garage is chosen, the first object's sensor must be gone, not just joined by
        // another list.
        compose.onNodeWithText("Входная дверь").assertDoesNotExist()
    }

    @Test
    fun chosenSensorsAreArmed() {
        openObjects()
        compose.onNodeWithText("Поставить на охрану").performClick()
        compose.waitForText("ПОСТАВИТЬ НА ОХРАНУ")
        // The clickable siblings of the first sensor's label are the sensor toggles, in tree
        // order.
        val toggles = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Входная дверь")))
        toggles[0].performClick()
        // Toggling the first and third sensors sets bits 0 and 2 of the mask: 1 + 4 = 5.
        toggles[2].performClick()
        compose.onNodeWithText("Поставить").performClick()
        compose.waitForText("Запрос отправлен!")
        // The site stores the mask the app sent, so "5" proves exactly those two sensors were
        // armed.
        assertEquals("5", firstObject().getString("csensormask"))
    }

    @Test
    fun historyShowsTheObjectsEventsAndAPullReloadsIt() {
        openObjects()
        compose.onNodeWithText("История").performClick()
        compose.waitForText("Квартира ул. Ленина 1, кв. 5")
        // Arms the object behind the app's back: sensorcnt=4 with mask 2 is the second sensor
        // alone, which history writes as "Постановка _ 2 _ _".
        Stubs.get("/json_mobile_api/?API_code=set_protect&pid=${firstObject().getInt("pid")}&sensorcnt=4&sensormsk=2$login")
        // A swipe of 800 px downward from the item's centre triggers the pull-to-refresh; the new
        // event appears only if the list is fetched again.
        compose.onNodeWithText("Квартира ул. Ленина 1, кв. 5").performTouchInput { swipeDown(startY = centerY, endY = centerY + 800f) }
        compose.waitForText("Постановка _ 2 _ _")
    }

    @Test
    fun theBellSwitchesTheObjectsPushMessagesOff() {
        openObjects()
        // The bell is a clickable sibling of the status text; excluding the node with "Квартира"
        // leaves the bell as the first match.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Объект снят с охраны")) and !hasText("Квартира"))[0].performClick()
        compose.waitForText("Уведомления по объекту отключены")
        // The site's is_push_mess flag for the object turns to "false" once the bell is tapped.
        assertEquals("false", firstObject().getString("is_push_mess"))
    }
}
