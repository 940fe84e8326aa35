/*
 * Exercises PayAlfabank_Stat against the site and gateway stubs. The tests cover listing orders
 * with their pay availability, filling the payment model and registering an order at the gateway,
 * registering and cancelling an auto-payment on the site, and RateLimiter. Each callback-based
 * call is wrapped in a helper that stores the reply in a local and blocks with waitUntil until it
 * is set. Tests that need a session log in with credentials from Stubs.newAccount through
 * Login_Stat.Login before building the Stat.
 */
package ru.telsadex.pravorostamobile.PayAlfabank

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.PayAlfabank.model.PayAlfabank_Stat
import ru.telsadex.pravorostamobile.PayAlfabank.model.RateLimiter
import ru.telsadex.pravorostamobile.PayAlfabank.model.json.OrderPayJSON
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.User.model.json.UserInfoJSON
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class PayAlfabankStatTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val user = UserInfoJSON().apply { email = "payer@example.ru" }

    private fun loggedInStat(): PayAlfabank_Stat {
        val (email, pass, _) = Stubs.newAccount()
        val login = Login_Stat(context)
        var done = false
        login.Login(email, pass) { _, _ -> done = true }
        waitUntil { done }
        return PayAlfabank_Stat(context, login)
    }

    private fun orders(stat: PayAlfabank_Stat): List<OrderPayJSON> {
        var list: List<OrderPayJSON>? = null
        // The callback is expected to get a non-null reply; list stays null until it does, and
        // that is what the wait polls.
        stat.update { list = it!!.list }
        waitUntil { list != null }
        return list!!
    }

    private fun rest(stat: PayAlfabank_Stat, method: String, params: Map<String, String>): JSONObject {
        var reply: String? = null
        // ok is asserted inside the callback with the reply text as the failure message, so a
        // gateway error shows its body.
        stat.alfabankRest(stat.getAlfabankModel().getMerchantURL(), method, params) { ok, rs -> assertTrue(rs, ok); reply = rs }
        waitUntil { reply != null }
        return JSONObject(reply!!)
    }

    private fun register(stat: PayAlfabank_Stat): JSONObject {
        val m = stat.getAlfabankModel()
        // Every register.do field except returnUrl is read from the model filled by the preceding
        // setPayData.
        return rest(stat, "register.do", mapOf("userName" to m.getMerchantLogin(), "password" to m.getMerchantPass(),
            "orderNumber" to m.getOrderNumber(), "amount" to m.getamount(), "description" to m.getdescription(),
            "clientId" to m.getclientId(), "returnUrl" to "https://payments.example/?page=paymobilers"))
    }

    @Test
    fun ordersComeWithPayAvailabilityByMerchantSettings() {
        val stat = loggedInStat()
        val list = orders(stat)
        assertEquals(listOf("1500", "800"), list.map { it.dolg })
        // isPayAvalible decides per order, and only the first order's organisation is payable.
        assertEquals(listOf(true, false), list.map { stat.isPayAvalible(it) })
    }

    @Test
    fun updateAnswersNullWhenTheSiteRefusesTheLogin() {
        var answered = false
        // list starts as Unit rather than null, so the null assertion proves the callback really
        // passed null.
        var list: Any? = Unit
        PayAlfabank_Stat(context, Login_Stat(context)).update { list = it; answered = true }
        waitUntil { answered }
        assertNull(list)
    }

    @Test
    fun oneOffPaymentGetsAGatewayFormInKopecks() {
        val stat = loggedInStat()
        stat.setPayData(orders(stat)[0], user, "1500.5")
        // Amounts go to the gateway in kopecks: 1500.5 × 100 = 150050.
        assertEquals("150050", stat.getAlfabankModel().getamount())
        val reply = register(stat)
        assertTrue(reply.getString("formUrl"), reply.getString("formUrl").startsWith("http"))
    }

    private fun send(call: ((Boolean, String) -> Unit) -> Unit): Pair<Boolean, String> {
        var result: Pair<Boolean, String>? = null
        call { ok, mess -> result = ok to mess }
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun autoPaymentIsRegisteredOnceThenCancelled() {
        val stat = loggedInStat()
        val list = orders(stat)
        stat.setRequrentPayData(list[1], user)
        assertFalse(send(stat::sendRegRequrentPayToSite).first)   // this organisation offers no auto-payment

        stat.setRequrentPayData(list[0], user)
        // The auto-payment amount is the order's debt: 1500 becomes 150000.
        assertEquals("150000", stat.getAlfabankModel().getamount())
        val (ok, orderNumber) = send(stat::sendRegRequrentPayToSite)
        assertTrue(ok && orderNumber.isNotEmpty())
        assertTrue(orders(stat)[0].requrent_pay_message.isNotEmpty())
        assertEquals(true to "", send(stat::sendRegRequrentPayToSite))   // already registered

        assertTrue(send(stat::sendCancelRequrentPayToSite).first)
        // Cancelling clears the order's requrent_pay_message, and a second cancel then fails with
        // the message below.
        assertEquals("", orders(stat)[0].requrent_pay_message)
        assertEquals(false to "Авто платеж не подключен", send(stat::sendCancelRequrentPayToSite))
    }

    @Test
    fun rateLimiterRunsOncePerIntervalUnlessReset() {
        val limiter = RateLimiter(1)
        var runs = 0
        limiter.run { runs++ }
        // The first run counts; this second one falls inside the same interval and is skipped.
        limiter.run { runs++ }
        assertEquals(1, runs)
        limiter.reset()
        limiter.run { runs++ }
        // Waiting 1100 ms lets the interval given as 1 pass, so this run counts and the total is
        // 3.
        Thread.sleep(1100)
        limiter.run { runs++ }
        assertEquals(3, runs)
    }
}
