/*
 * Returns a (Boolean, String) callback rather than sending anything itself. The request goes out
 * only when that callback is invoked with the login suffix, which follows the tariff number in the
 * change_sos_tarif query. The reply's BoolMessageJSON result and message go to onLoad; a parse
 * failure and a network error each give onLoad(false, …) with a fixed text.
 */
package ru.telsadex.pravorostamobile.SOS.model

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import ru.telsadex.pravorostamobile.Constant.Constants
import ru.telsadex.pravorostamobile.User.model.json.BoolMessageJSON

/**
 * Asks the site to move the SOS contract to another tariff. Called by getStrLoginURL with the
 * login suffix; answers onLoad(success, message to show).
 */
fun changeTarifRequest(tarif: Int, stat: Sos_Stat, onLoad: (Boolean, String) -> Unit): (Boolean, String) -> Unit =
    { _, str_login_url ->
        val URL: String = "${Constants.SITE_API_URL}/?API_code=change_sos_tarif&tarif=" + tarif + str_login_url
        val queue = stat.loginStat.requestQueue
        val stringRequest = StringRequest(Request.Method.GET, URL, Response.Listener<String> { response ->
            try {
                // An empty reply becomes a null object instead of a parse exception and is handed
                // to BoolMessageJSON.update as null.
                val jsonobj = if (response != null && response.length > 0) JSONObject(response) else null
                val boolmessageJSON = BoolMessageJSON()
                boolmessageJSON.update(jsonobj)
                onLoad(boolmessageJSON.boolRes, boolmessageJSON.message)
            } catch (ex: Exception) { onLoad(false, "Попробуйте позже") }
        }, Response.ErrorListener { Log.d("Error", "That didn't work!"); onLoad(false, "Отсутствует соединение с сервером") })
        stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
        queue.add(stringRequest)
    }
