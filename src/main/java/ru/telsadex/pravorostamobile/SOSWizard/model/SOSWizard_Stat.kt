/*
 * Sends the SOS wizard's calls to the site: the tariff list, the saved contract draft, and the SMS
 * signing of the contract. Every public method goes through request, which waits for the login
 * suffix from loginStat.getStrLoginURL, then sends a GET, or a POST when a body is given, on
 * loginStat's shared request queue. Each method parses the reply in its own callback. A null
 * response marks a network failure and passes the connection message on, while a parse error
 * becomes a fixed Russian message, so a bad reply still reaches the caller as a failure.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model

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

import ru.telsadex.pravorostamobile.Global.func.phoneWithOutP7
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.SOSWizard.model.json.DogovorWizardJSON
import ru.telsadex.pravorostamobile.SOSWizard.model.json.SosDogovorSmsJSON
import ru.telsadex.pravorostamobile.SOSWizard.model.json.SosTarifInfoJSON_list
import ru.telsadex.pravorostamobile.User.model.json.BoolMessageJSON

class SOSWizard_Stat(val context: Context, val loginStat: Login_Stat) {

    fun getSosTarifi(onLoad: (SosTarifInfoJSON_list?, String) -> Unit) {
        request("get_sos_tarifi", "") { response, mess ->
            try {
                if (response == null) {
                    onLoad(null, mess)
                } else {
                    val json_list = SosTarifInfoJSON_list()
                    // An empty body gives update a null array, so the caller gets an empty list
                    // with no message rather than an error.
                    json_list.update(if (response.length > 0) JSONArray(response) else null)
                    onLoad(json_list, "")
                }
            } catch (e: Exception) {
                onLoad(null, "Ошибка декодирования данных")
            }
        }
    }

    fun sendWizardDataToSite(dogovorWizardJSON: DogovorWizardJSON, onLoad: (DogovorWizardJSON?, String) -> Unit) {
        // The draft goes as a POST body. The reply is the stored record, and onWizardJSON accepts
        // it only when it comes back with a positive id.
        request("set_dogovor_wizard", "", dogovorWizardJSON.getJSON().toString()) { response, mess ->
            onWizardJSON(response, mess, "Данные договора не сохранены", onLoad)
        }
    }

    /** No saved record gives (null, ""), which the caller shows no alert for. */
    fun getDogovorWizardInfo(onLoad: (DogovorWizardJSON?, String) -> Unit) {
        request("get_dogovor_wizard", "") { response, mess ->
            onWizardJSON(response, mess, "", onLoad)
        }
    }

    fun getSosDogovorSms(phone: String, onLoad: (SosDogovorSmsJSON?, String) -> Unit) {
        // The phone passes through phoneWithOutP7 before it goes into the query.
        request("get_sos_dogovor_sms", "&phone=" + phoneWithOutP7(phone)) { response, mess ->
            try {
                if (response == null) {
                    onLoad(null, mess)
                } else {
                    val json = SosDogovorSmsJSON()
                    json.update(if (response.length > 0) JSONObject(response) else null)
                    onLoad(json, "")
                }
            } catch (e: Exception) {
                onLoad(null, "Ошибка декодирования данных")
            }
        }
    }

    fun requestSignDogovorOurSMS(imei: String, onLoad: (Boolean, String, Boolean) -> Unit) {
        // The imei is URL-encoded because it goes straight into the query string.
        request("request_sign_dogovor_sms", "&imei=" + Uri.encode(imei)) { response, mess ->
            try {
                if (response == null) {
                    onLoad(false, mess, false)
                } else {
                    val jsonObject = if (response.length > 0) JSONObject(response) else null
                    val obj_json = BoolMessageJSON()
                    obj_json.update(jsonObject)
                    // The flag is read as text and parsed strictly: only the exact text "true" or
                    // "false" counts. A missing key, an empty reply or any other value gives
                    // false.
                    val isEndOf12hSMS = jsonObject?.optString("isEndOf12hSMS")?.toBooleanStrictOrNull() ?: false
                    onLoad(obj_json.boolRes, obj_json.message, isEndOf12hSMS)
                }
            } catch (e: Exception) {
                // Unlike the other readers, a parse failure here asks the user to try later
                // instead of reporting a decoding error.
                onLoad(false, "Попробуйте позже", false)
            }
        }
    }

    fun SignDogovorOurSMS_sendKey(key: String, onLoad: (Boolean, String) -> Unit) {
        // The key is URL-encoded before it goes into the query.
        request("sign_dogovor_sms", "&key=" + Uri.encode(key)) { response, mess ->
            try {
                if (response == null) {
                    onLoad(false, mess)
                } else {
                    val obj_json = BoolMessageJSON()
                    obj_json.update(if (response.length > 0) JSONObject(response) else null)
                    onLoad(obj_json.boolRes, obj_json.message)
                }
            } catch (e: Exception) {
                onLoad(false, "Попробуйте позже")
            }
        }
    }

    /** A record without an id is no record: (null, emptyMess). */
    private fun onWizardJSON(response: String?, mess: String, emptyMess: String, onLoad: (DogovorWizardJSON?, String) -> Unit) {
        try {
            if (response == null) {
                onLoad(null, mess)
            } else {
                val json = DogovorWizardJSON()
                json.update(if (response.length > 0) JSONObject(response) else null)
                // For example, a reply with id 0 answers (null, "") to getDogovorWizardInfo, and
                // (null, "Данные договора не сохранены") to sendWizardDataToSite.
                if (json.id > 0) onLoad(json, "") else onLoad(null, emptyMess)
            }
        } catch (e: Exception) {
            onLoad(null, "Ошибка декодирования данных")
        }
    }

    /**
     * GET (or POST of a JSON body) with the login suffix; the body goes to onLoad, or null with the
     * message on a network failure.
     */
    private fun request(op_name: String, params: String, body: String? = null, onLoad: (String?, String) -> Unit) {
        // Nothing is sent until the suffix arrives. Its success flag is ignored, so the request
        // goes out with whatever suffix is given.
        loginStat.getStrLoginURL { _, str_login_url ->
            val url = "${Constants.SITE_API_URL}/?API_code=" + op_name + params + str_login_url
            val queue = loginStat.requestQueue
            val stringRequest: StringRequest = object : StringRequest(
                if (body == null) Request.Method.GET else Request.Method.POST, url,
                Response.Listener<String> { response -> onLoad(response ?: "", "") },
                Response.ErrorListener {
                    Log.d("Error", "That didn't work!")
                    onLoad(null, "Отсутствует соединение с сервером")
                }) {
                override fun getBodyContentType(): String = "application/json; charset=utf-8"

                // Null for a GET, so no body is sent. A POST sends the JSON text as UTF-8.
                override fun getBody(): ByteArray? = body?.toByteArray(Charsets.UTF_8)
            }
            // A 60 s timeout with one retry at the same timeout.
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
            queue.add(stringRequest)
        }
    }
}
