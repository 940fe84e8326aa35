/*
 * Loads the notification list from the site API and marks single notifications as read, each
 * through a Volley GET whose URL ends with the login query from Login_Stat. Both methods wait for
 * getStrLoginURL's callback, then queue a StringRequest and report to the caller's callback from
 * Volley's listeners. update parses the body into NotificationJSON_list, and make_read parses it
 * into BoolMessageJSON for a success flag and message.
 */
package ru.telsadex.pravorostamobile.Notification.model

import ru.telsadex.pravorostamobile.Constant.Constants
import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONObject
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Notification.model.json.NotificationJSON_list
import ru.telsadex.pravorostamobile.User.model.json.BoolMessageJSON

/**
 * Each call goes through the app's one Volley request queue; the login part of the query is
 * appended to the URL before sending.
 */
class Notification_Stat(val context: Context, val loginStat: Login_Stat) {
    //Загрузка и отправка
    fun update(onLoad: (NotificationJSON_list?) -> Unit) {
        // The request is built inside this callback, so nothing is queued until Login_Stat
        // supplies the login suffix, which is appended right after the API_code parameter with no
        // separator added here.
        loginStat.getStrLoginURL({ isLogin: Boolean, strLoginURL: String ->
            val url = "${Constants.SITE_API_URL}/?API_code=get_notification" + strLoginURL

            val queue = loginStat.requestQueue
            var json: NotificationJSON_list? = null

            val stringReq = StringRequest(
                    Request.Method.GET, url,
                    Response.Listener { response ->
                        try {
                            // A null or empty body gives a null array, which update turns into an
                            // empty list, so the caller gets an empty list rather than null;
                            // malformed JSON throws and leaves json null.
                            val jsonArray: JSONArray? = if (response != null && response.isNotEmpty()) JSONArray(response) else null

                            // Publish the list only once it has been parsed completely
                            val jsonList = NotificationJSON_list()
                            jsonList.update(jsonArray)
                            jsonList.print()
                            json = jsonList
                        } catch (e: Exception) {
                        }
                        // Runs after the try in both cases, so a parse failure hands the caller
                        // null, the same value the error listener sends when the request fails.
                        onLoad(json)
                    },
                    Response.ErrorListener { error ->
                        Log.d("Error", "That didn't work!")
                        onLoad(null)
                    })
            // A 60-second timeout with one retry; with Volley's default multiplier of 1, the retry
            // waits up to 120 seconds.
            stringReq.retryPolicy = DefaultRetryPolicy(
                    60 * 1000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            queue.add(stringReq)
        })
    }

    fun make_read(id: Int, onLoad: (Boolean, String) -> Unit) {
        loginStat.getStrLoginURL({ isLogin: Boolean, strLoginURL: String ->
            val url = "${Constants.SITE_API_URL}/?API_code=set_notification_read&notification_id=$id" + strLoginURL

            val queue = loginStat.requestQueue

            val stringReq = StringRequest(
                    Request.Method.GET, url,
                    Response.Listener { response ->
                        try {
                            // An empty body passes null to BoolMessageJSON.update, so the flag and
                            // message then come from that class's handling of null.
                            val jsonObject: JSONObject? = if (response != null && response.isNotEmpty()) JSONObject(response) else null
                            val bolmsgJSON = BoolMessageJSON()

                            bolmsgJSON.update(jsonObject)

                            onLoad(bolmsgJSON.boolRes, bolmsgJSON.message)
                        } catch (e: Exception) {
                            // Malformed JSON reports failure with a "try later" message, distinct
                            // from the no-connection message sent by the error listener.
                            onLoad(false,"Попробуйте позже")
                        }
                    },
                    Response.ErrorListener { error ->
                        Log.d("Error", "That didn't work!")
                        onLoad(false,"Отсутсвует соединение с сервером")
                    })
            stringReq.retryPolicy = DefaultRetryPolicy(
                    60 * 1000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            queue.add(stringReq)
        })
    }
}
