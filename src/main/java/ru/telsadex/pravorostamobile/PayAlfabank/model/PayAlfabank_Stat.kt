/*
 * Holds the payment state between the site and the payment gateway. update first loads the user's
 * orders, then the merchant map keyed by organizaciya_id, and reports the orders only when both
 * succeed. isPayAvalible and payModel read that map, so update must have finished before a payment
 * is prepared. setPayData or setRequrentPayData then builds the AlfabankModel that
 * getAlfabankModel hands out; setRequrentPayData also remembers the order that the two
 * auto-payment calls to the site use. alfabankRest posts to the gateway independently of this
 * state.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.model

import ru.telsadex.pravorostamobile.Constant.Constants
import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import ru.telsadex.pravorostamobile.Global.func.getDatePlusYear
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.PayAlfabank.model.json.OrderPayJSON
import ru.telsadex.pravorostamobile.PayAlfabank.model.json.OrderPayJSON_list
import ru.telsadex.pravorostamobile.PayAlfabank.model.json.RegRequrentPayJSON
import ru.telsadex.pravorostamobile.User.model.json.BoolMessageJSON
import ru.telsadex.pravorostamobile.User.model.json.UserInfoJSON

/**
 * The user's orders and the auto-payment registration from the site, the merchant settings of each
 * organisation (site) and the REST calls to the payment gateway. Each call goes through the app's
 * one Volley request queue and answers through its callback, failures included.
 */
class PayAlfabank_Stat(val context: Context, val loginStat: Login_Stat) {

    // organizaciya_id -> {organizaciya_id, inn, userName, password}
    private val merchants = HashMap<String, JSONObject>()
    /**
     * Replaced, not mutated, by setPayData and setRequrentPayData. Until one of them runs, every
     * field is an empty string.
     */
    private var alfabankModel = AlfabankModel()
    /**
     * Set only by setRequrentPayData. While it is null, the register and cancel calls fall back to
     * a blank OrderPayJSON.
     */
    private var requrentOrder: OrderPayJSON? = null

    fun getAlfabankModel() = alfabankModel

    /** The orders, then the merchant settings; null on any failure. */
    fun update(onLoad: (OrderPayJSON_list?) -> Unit) {
        // The login suffix from getStrLoginURL is appended to every site URL in this class; the
        // first callback argument is ignored.
        loginStat.getStrLoginURL { _, strLoginURL ->
            val url = "${Constants.SITE_API_URL}/?API_code=get_pay_orders" + strLoginURL
            val queue = loginStat.requestQueue
            val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    var json: OrderPayJSON_list? = null
                    try {
                        // An empty reply is passed on as a null array instead of being parsed, so
                        // it does not throw here.
                        val jsonArray = if (response != null && response.isNotEmpty()) JSONArray(response) else null
                        val jsonList = OrderPayJSON_list()
                        jsonList.update(jsonArray)
                        jsonList.print()
                        json = jsonList
                    } catch (e: Exception) {
                    }
                    // A reply that failed to parse reports null at once. Otherwise the merchants
                    // are reloaded with the same login suffix, and a failure there also turns the
                    // whole result into null although the orders were read.
                    if (json == null) onLoad(null)
                    else updateMerchants(strLoginURL) { isOk -> onLoad(if (isOk) json else null) }
                },
                Response.ErrorListener {
                    Log.d("Error", "That didn't work!")
                    onLoad(null)
                })
            // 60 s timeout and one retry at the same timeout; every request in this class uses
            // this policy.
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
            queue.add(stringRequest)
        }
    }

    /**
     * Replaces the merchant map from get_pay_merchant and answers whether that worked.
     */
    private fun updateMerchants(strLoginURL: String, onLoad: (Boolean) -> Unit) {
        val url = "${Constants.SITE_API_URL}/?API_code=get_pay_merchant" + strLoginURL
        val queue = loginStat.requestQueue
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                var isOk = false
                try {
                    val jsonArray = JSONArray(response)
                    // Cleared only after the reply parsed as an array, so a non-array reply keeps
                    // the previous map. A bad element partway through leaves the map partly
                    // filled, while onLoad gets false.
                    merchants.clear()
                    for (i in 0 until jsonArray.length()) {
                        val merchant = jsonArray.getJSONObject(i)
                        // A later entry with the same organizaciya_id replaces an earlier one.
                        merchants[merchant.getString("organizaciya_id")] = merchant
                    }
                    isOk = true
                } catch (e: Exception) {
                }
                onLoad(isOk)
            },
            Response.ErrorListener {
                Log.d("Error", "That didn't work!")
                onLoad(false)
            })
        stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
        queue.add(stringRequest)
    }

    /** A payment can be made only to an organisation whose merchant settings the site gave. */
    fun isPayAvalible(order: OrderPayJSON): Boolean = merchants.containsKey(order.organizaciya_id)

    /**
     * Builds a one-off payment. The order number is dogovor_id, a dash and the millisecond clock,
     * so repeated payments on one contract get different numbers unless made in the same
     * millisecond; the recurring end date stays empty.
     */
    fun setPayData(order: OrderPayJSON, user: UserInfoJSON, sum: String) {
        alfabankModel = payModel(order, user, order.dogovor_id + "-" + System.currentTimeMillis(),
            "Оплата по договору " + order.dogovor, sum, "")
    }

    /**
     * Builds an auto-payment for the contract's abonent_pay with an empty order number and
     * recurringExpiry from getDatePlusYear(Date()) in yyyyMMdd. The order is kept for the register
     * and cancel calls.
     */
    fun setRequrentPayData(order: OrderPayJSON, user: UserInfoJSON) {
        requrentOrder = order
        alfabankModel = payModel(order, user, "", "Авто платеж по договору " + order.dogovor, order.abonent_pay,
            SimpleDateFormat("yyyyMMdd", Locale.US).format(getDatePlusYear(Date())))
    }

    private fun payModel(order: OrderPayJSON, user: UserInfoJSON, orderNumber: String, description: String,
                         sum: String, requrentDateEnd: String): AlfabankModel {
        // An organisation without merchant settings gives null here, and the model then carries an
        // empty login, password and INN.
        val merchant = merchants[order.organizaciya_id]
        // The gateway takes the amount in kopecks.
        val amount = ((sum.toDoubleOrNull() ?: 0.0) * 100).roundToLong().toString()
        // amount is sum × 100 rounded: "1234.56" gives "123456", "10" gives "1000", and a sum that
        // is not a number gives "0". clientId is the logged-in user's id.
        return AlfabankModel(merchant?.optString("userName") ?: "", merchant?.optString("password") ?: "",
            Constants.PAY_GATEWAY_URL, merchant?.optString("inn") ?: "",
            loginStat.loginKeyJSONautorizacia.user_id.toString(), orderNumber, description, amount, user.email,
            requrentDateEnd)
    }

    /** Gateway REST: a form POST of params to baseUrl + method; (true, reply body) or (false, error text). */
    fun alfabankRest(baseUrl: String, method: String, params: Map<String, String>, onLoad: (Boolean, String) -> Unit) {
        val queue = loginStat.requestQueue
        // Volley sends getParams as a form-encoded body for this POST. Any successful reply body
        // is handed back as it is, so the caller must read gateway error codes inside it; only
        // transport or HTTP errors reach the error branch.
        val stringRequest = object : StringRequest(Request.Method.POST, baseUrl + method,
            Response.Listener<String> { response -> onLoad(true, response ?: "") },
            Response.ErrorListener {
                Log.d("Error", "That didn't work!")
                onLoad(false, "Отсутсвует соединение с сервером")
            }) {
            override fun getParams(): Map<String, String> = params
        }
        stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
        queue.add(stringRequest)
    }

    /**
     * Registers an auto-payment for the order last given to setRequrentPayData: (true, "") when the
     * site has it already, (true, orderNumber) for the gateway's register.do, (false, error text).
     */
    fun sendRegRequrentPayToSite(onLoad: (Boolean, String) -> Unit) {
        val order = requrentOrder ?: OrderPayJSON()
        // Built before the login suffix is fetched, from the model setRequrentPayData left; its
        // kopeck amount fills two of RegRequrentPayJSON's arguments.
        val requestBody = RegRequrentPayJSON(alfabankModel.getclientId(), order.dogovor_id, alfabankModel.getFirmINN(),
            alfabankModel.getamount(), alfabankModel.getamount()).getJSON().toString()
        loginStat.getStrLoginURL { _, strLoginURL ->
            val queue = loginStat.requestQueue
            val stringRequest = object : StringRequest(Request.Method.POST,
                "${Constants.SITE_API_URL}/?API_code=reg_requrent_pay" + strLoginURL,
                Response.Listener<String> { response ->
                    var isOk = false
                    // Kept when the reply does not parse.
                    var mess = "Попробуйте позже"
                    try {
                        val jsonObject = JSONObject(response)
                        val bolmsgJSON = BoolMessageJSON()
                        bolmsgJSON.update(jsonObject)
                        isOk = bolmsgJSON.boolRes
                        // optString gives "" when orderNumber is absent, which is how the
                        // already-registered case comes back as (true, ""). On failure the site's
                        // message is passed instead.
                        mess = if (isOk) jsonObject.optString("orderNumber") else bolmsgJSON.message
                    } catch (e: Exception) {
                    }
                    onLoad(isOk, mess)
                },
                Response.ErrorListener {
                    Log.d("Error", "That didn't work!")
                    onLoad(false, "Отсутсвует соединение с сервером")
                }) {
                override fun getBodyContentType(): String = "application/json; charset=utf-8"

                override fun getBody(): ByteArray = requestBody.toByteArray(Charsets.UTF_8)
            }
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
            queue.add(stringRequest)
        }
    }

    /** Cancels the auto-payment of the order last given to setRequrentPayData: (success, message). */
    fun sendCancelRequrentPayToSite(onLoad: (Boolean, String) -> Unit) {
        val order = requrentOrder ?: OrderPayJSON()
        loginStat.getStrLoginURL { _, strLoginURL ->
            val url = "${Constants.SITE_API_URL}/?API_code=cancel_requrent_pay&dogovor_id=" + Uri.encode(order.dogovor_id) + strLoginURL
            val queue = loginStat.requestQueue
            val stringRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    var isOk = false
                    var mess = "Попробуйте позже"
                    try {
                        val bolmsgJSON = BoolMessageJSON()
                        bolmsgJSON.update(JSONObject(response))
                        isOk = bolmsgJSON.boolRes
                        // The site's message is passed on whether the call succeeded or not.
                        mess = bolmsgJSON.message
                    } catch (e: Exception) {
                    }
                    onLoad(isOk, mess)
                },
                Response.ErrorListener {
                    Log.d("Error", "That didn't work!")
                    onLoad(false, "Отсутсвует соединение с сервером")
                })
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
            queue.add(stringRequest)
        }
    }
}
