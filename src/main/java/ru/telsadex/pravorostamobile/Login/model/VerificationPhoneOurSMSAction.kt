/*
 * Sends the phone-verification request to the site and reports the outcome through onLoad. The
 * class is itself a (Boolean, String) callback: whoever invokes it supplies the login query
 * suffix, which is appended to the verificationphoneoursms URL. The JSON body carries the phone,
 * device key and user id. A parse failure, a network error and an exception while building the
 * request each end in an onLoad(false, …) call with a fixed Russian message.
 */
package ru.telsadex.pravorostamobile.Login.model

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import ru.telsadex.pravorostamobile.Constant.Constants

/**
 * Asks the server to text a code to the user's phone to verify it. Called by getStrLoginURL with
 * the login suffix; answers onLoad(success, message, isEndOf12hSMS).
 */
class VerificationPhoneOurSMSAction(
    val phone: String,
    val device_key: String,
    val user_id: String,
    val loginStat: Login_Stat,
    val onLoad: (Boolean, String, Boolean) -> Unit
) : (Boolean, String) -> Unit {

    override fun invoke(isLogin: Boolean, urlLogin: String) {
        try {
            val jsonBody = JSONObject()
            jsonBody.put("Phone", phone)
            jsonBody.put("DeviceKey", device_key)
            jsonBody.put("user_id", user_id)
            val requestBody = jsonBody.toString()

            val queue = loginStat.requestQueue
            val stringRequest: StringRequest = object : StringRequest(
                Request.Method.POST,
                "${Constants.SITE_API_URL}/?API_code=verificationphoneoursms" + urlLogin,
                Response.Listener<String> { response ->
                    try {
                        // Success means an empty or missing "error" field, since optString gives
                        // "" for a missing key. Any error text is passed on as the message, and
                        // isEndOf12hSMS is false when the reply lacks it.
                        val jsonObject = JSONObject(response)
                        val error = jsonObject.optString("error")
                        onLoad(error.isEmpty(), error, jsonObject.optBoolean("isEndOf12hSMS"))
                    } catch (e: Exception) {
                        // Reached when the reply is not a JSON object.
                        onLoad(false, "Ошибка декодирования данных", false)
                    }
                },
                Response.ErrorListener { error ->
                    Log.d("Error", "That didn't work!")
                    onLoad(false, "Отсутсвует соединение с сервером", false)
                }) {
                // The body goes out as raw UTF-8 JSON, not as Volley's form parameters.
                override fun getBodyContentType(): String = "application/json; charset=utf-8"

                override fun getBody(): ByteArray = requestBody.toByteArray(Charsets.UTF_8)
            }
            // 60 s timeout and one retry; the backoff multiplier 1.0 keeps the retry's timeout at
            // 60 s as well.
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
            queue.add(stringRequest)
        } catch (e: Exception) {
            e.printStackTrace()
            // An exception while building or queuing the request still answers the caller, with a
            // generic failure.
            onLoad(false, "Что-то пошло не так, попробуйте позже", false)
        }
    }
}
