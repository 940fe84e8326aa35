/*
 * Builds the callback that deletes the photo; nothing is sent until it is invoked with the login
 * suffix. Only the BoolMessageJSON result reaches onLoad, and the site's message is dropped. A
 * parse failure and a network error both report false.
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
 * Deletes one SOS photo (its "file" name from get_sos_photo_list). Called by getStrLoginURL with
 * the login suffix; answers onLoad(success).
 */
fun deleteSosPhotoRequest(filename: String, stat: Sos_Stat, onLoad: (Boolean) -> Unit): (Boolean, String) -> Unit =
    { _, str_login_url ->
        val URL: String = "${Constants.SITE_API_URL}/?API_code=delete_sos_photo&file=" + filename + str_login_url
        val queue = stat.loginStat.requestQueue
        val stringRequest = StringRequest(Request.Method.GET, URL, Response.Listener<String> { response ->
            try {
                // An empty reply becomes a null object rather than a parse exception.
                val jsonobj = if (response != null && response.length > 0) JSONObject(response) else null
                val boolmessageJSON = BoolMessageJSON()
                boolmessageJSON.update(jsonobj)
                onLoad(boolmessageJSON.boolRes)
            } catch (ex: Exception) { onLoad(false) }
        }, Response.ErrorListener { Log.d("Error", "That didn't work!"); onLoad(false) })
        stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
        queue.add(stringRequest)
    }
