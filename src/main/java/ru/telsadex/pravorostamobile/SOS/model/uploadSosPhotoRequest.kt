/*
 * Returns a callback instead of sending at once: whoever calls it with the login suffix sends one
 * POST whose JSON body carries the photo. The reply is read for a file name, and success means
 * only that the name is non-empty. An empty, unparseable or failed reply, or an error while
 * building the request, ends in onLoad(false, "").
 */
package ru.telsadex.pravorostamobile.SOS.model

import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject
import ru.telsadex.pravorostamobile.Constant.Constants
import ru.telsadex.pravorostamobile.Login.model.json.FileNameJSON

/**
 * Uploads one SOS photo as Base64 in a POST body ({"img": …}). Called by getStrLoginURL with the
 * login suffix; answers onLoad(success, stored file name).
 */
fun uploadSosPhotoRequest(imgBase64: String, stat: Sos_Stat, onLoad: (Boolean, String) -> Unit): (Boolean, String) -> Unit =
    { _, str_login_url ->
        try {
            // Serialised once here; getBody only encodes this string to UTF-8 each time Volley
            // asks for it.
            val requestBody = JSONObject().put("img", imgBase64).toString()
            val queue = stat.loginStat.requestQueue
            val stringRequest: StringRequest = object : StringRequest(
                Request.Method.POST,
                "${Constants.SITE_API_URL}/?API_code=upload_sos_photo" + str_login_url,
                Response.Listener<String> { response ->
                    try {
                        // An empty reply is passed on as null rather than parsed; a reply that is
                        // not a JSON object throws and is answered as a failure by the catch
                        // below.
                        val jsonobj = if (response != null && response.length > 0) JSONObject(response) else null
                        val fileNameJSON = FileNameJSON()
                        fileNameJSON.update(jsonobj)
                        onLoad(fileNameJSON.file.length > 0, fileNameJSON.file)
                    } catch (ex: Exception) { onLoad(false, "") }
                },
                Response.ErrorListener { Log.d("Error", "That didn't work!"); onLoad(false, "") }) {
                // Together with getBody, this makes the POST carry the JSON text with a matching
                // content type.
                override fun getBodyContentType(): String = "application/json; charset=utf-8"

                override fun getBody(): ByteArray = requestBody.toByteArray(Charsets.UTF_8)
            }
            // A 60000 ms timeout with one retry and a backoff multiplier of 1.0, so the retry also
            // waits 60 s.
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
            queue.add(stringRequest)
        } catch (e: Exception) {
            e.printStackTrace()
            onLoad(false, "")
        }
    }
