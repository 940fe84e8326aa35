package ru.telsadex.pravorostamobile.SOS.model

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import ru.telsadex.pravorostamobile.Constant.Constants
import ru.telsadex.pravorostamobile.SOS.model.json.SosKeyJSON

/**
 * Registers the device id as the user's SOS key on the site. The site answers with the key object
 * of get_sos_click; the key it holds then becomes the SPASS ID here too. Answers onLoad(success, key).
 */
fun setSOSKeyFromSiteRequest(imei: String, stat: Sos_Stat, onLoad: (Boolean, String) -> Unit): (Boolean, String) -> Unit =
    { _, str_login_url ->
        val URL: String = "${Constants.SITE_API_URL}/?API_code=set_sos_key&key=" + imei + str_login_url
        val queue = stat.loginStat.requestQueue
        val stringRequest = StringRequest(Request.Method.GET, URL, Response.Listener<String> { response ->
            try {
                val jsonobj = if (response != null && response.length > 0) JSONObject(response) else null
                val sosKeyJSON = SosKeyJSON()
                sosKeyJSON.update(jsonobj)
                if (sosKeyJSON.key.length > 0) {
                    stat.updateUserIdKeychaine(sosKeyJSON.key)
                    stat.SOS_ID_KEY_UI8ARR = stat.str_to_UUID8(sosKeyJSON.key)
                    stat.SOS_ID_KEY_STR = sosKeyJSON.key
                }
                onLoad(sosKeyJSON.key.length > 0, sosKeyJSON.key)
            } catch (ex: Exception) { onLoad(false, "") }
        }, Response.ErrorListener { Log.d("Error", "That didn't work!"); onLoad(false, "") })
        stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
        queue.add(stringRequest)
    }
