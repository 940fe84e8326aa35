/*
 * Wraps the server calls for objects: fetching the object list, arming or disarming sensors,
 * reading event history and switching push notifications per object. Each method first asks
 * loginStat for the login query suffix. Inside that callback it builds a GET URL from
 * Constants.SITE_API_URL and sends a Volley StringRequest on loginStat's shared queue. Results
 * come back only through the caller's callback. Parse exceptions and network errors also call it,
 * with an empty list or failure text, so errors reach the caller as values rather than thrown
 * exceptions.
 */
package ru.telsadex.pravorostamobile.HomeObject.model

import ru.telsadex.pravorostamobile.Constant.Constants
import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import org.json.JSONArray
import org.json.JSONObject
import ru.telsadex.pravorostamobile.HomeObject.model.json.HomeObjectJSON_list
import ru.telsadex.pravorostamobile.HomeObject.model.json.ObjectHistoryJSON_list
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.User.model.json.BoolMessageJSON

class Home_Stat(
    val context: Context,
    val loginStat: Login_Stat,
) {
    /**Функция получения информации об объектах*/
    fun getHomeObject(onLoad: (HomeObjectJSON_list) -> Unit){
        val onLoadGetHomeObject = onLoad

        // The URL is built inside this callback because the suffix arrives asynchronously. It is
        // concatenated directly after the last parameter, so it has to carry its own separator.
        loginStat.getStrLoginURL() { success, result ->
            val url = "${Constants.SITE_API_URL}/?API_code=object" + result
            val queue = loginStat.requestQueue
            // Формируем запрос
            val stringRequest = StringRequest(Request.Method.GET, url,

                { response ->
                    //Разбираем ответ от сервера
                    try {
                        // A null or empty body becomes a null array that is handed to update. A
                        // body that is not a JSON array throws here, and the catch delivers an
                        // empty list instead.
                        val jsonArray: JSONArray? = (if (response!=null && response.length>0){
                            JSONArray(response)
                        } else null)
                        val serv_message = HomeObjectJSON_list()
                        serv_message.update(jsonArray)
                        onLoadGetHomeObject(serv_message)
                    } catch (e: Exception){
                        val serv_message = HomeObjectJSON_list()
                        onLoadGetHomeObject(serv_message)}
                },

                {
                    // On a network or HTTP error the caller gets the same empty list as on a parse
                    // failure.
                    Log.d("Error", "That didn't work!")
                    val serv_message = HomeObjectJSON_list()
                    onLoadGetHomeObject(serv_message)
                         })
            // The timeout is 60000 ms per attempt, with Volley's default retry count and backoff.
            // With its defaults of one retry and multiplier 1, the retry waits 60000 + 60000 × 1 =
            // 120000 ms.
            stringRequest.retryPolicy = DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // Adding the request to the queue starts it. This method returns at once and the
            // listeners run later.
            queue.add(stringRequest) }
    }

    /**Функция постановки/снятия объекта с охраны */
    fun setProtection(object_pid: Int,
                      sensor_cnt: Int,
                      sensor_protect: Int,
                      onLoad: (Boolean, String, String) -> Unit){

        //Замыкание вызова класса при завершении загрузки
        val onLoadSetProtection = onLoad

        // The arguments go into the query unchanged. For example pid 5, sensor_cnt 3 and
        // sensor_protect 5 give "&pid=5&sensorcnt=3&sensormsk=5", followed by the login suffix.
        loginStat.getStrLoginURL() { success, result ->
            //Путь GET запроса
            val url = "${Constants.SITE_API_URL}/?" +
                    "API_code=set_protect" +
                    "&pid=" + object_pid +
                    "&sensorcnt=" + sensor_cnt +
                    "&sensormsk=" + sensor_protect + result

            //Формируем запрос на выполнение
            val queue = loginStat.requestQueue
            val stringRequest = StringRequest(Request.Method.GET, url,

                { response ->
                    // Разбираем ответ от сервера
                    try {
                        val jsonObject: JSONObject? = (if (response!=null && response.length>0) {
                            JSONObject(response) }
                        else null)

                        // These failure texts stay in place unless the reply is a JSON object that
                        // contains BoolRes.
                        var resultMessage = "Ошибка!"
                        var descriptionMessage = "Попробуйте позже."
                        var boolRes = false

                        if (jsonObject != null && jsonObject.has("BoolRes")){
                            // The value is read through toString().toBoolean(), so JSON true or
                            // the string "TRUE" count as success, while 1 or "yes" give false.
                            boolRes = jsonObject.get("BoolRes").toString().toBoolean()
                            if (boolRes) {
                                resultMessage = "Запрос отправлен!"
                                descriptionMessage = "Ожидайте."
                            }
                            else {
                                resultMessage = "Ошибка!"
                                descriptionMessage = "Попробуйте позже."
                            }
                        }
                        // A reply without BoolRes still reaches this call, with false and the
                        // default error text.
                        onLoadSetProtection(boolRes, resultMessage, descriptionMessage)
                    } catch (e: Exception){
                        // A malformed reply uses a retry hint, while the error listener below
                        // names the lost connection, so the caller can tell the two apart.
                        onLoadSetProtection(false,
                            "Ошибка!",
                            "Попробуйте позже")}
                },

                {
                    Log.d("Error","That didn't work!")
                    onLoadSetProtection(false,
                        "Ошибка!",
                        "Отсутствует соединение с сервером.")
                })
            stringRequest.retryPolicy = DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(stringRequest) }
    }

    //Функция получения списка событий объекта
    fun getHistory(object_pid: Int,
                   onLoad : (ObjectHistoryJSON_list) -> Unit){

        //Замыкание вызова класса при завершении загрузки
        val onLoadGetHistory = onLoad

        // Same flow as getHomeObject, but the object pid is added to the query and the suffix
        // arrives through the named onLoad parameter.
        loginStat.getStrLoginURL(onLoad = {success,
                                                      URL_cert -> val url = "${Constants.SITE_API_URL}/?API_code=history" + "&pid=" + object_pid + URL_cert
            val queue = loginStat.requestQueue
            // Формируем запрос
            val stringRequest = StringRequest(
                Request.Method.GET, url,

                { response ->
                    //Разбираем ответ от сервера
                    try {
                        // The same empty-body and parse-failure rules apply here, producing an
                        // ObjectHistoryJSON_list.
                        val jsonArray: JSONArray? = (if (response!=null && response.length>0) {
                            JSONArray(response) }
                        else null)
                        val serv_message = ObjectHistoryJSON_list()
                        serv_message.update(jsonArray)
                        onLoadGetHistory(serv_message)
                    } catch (err: Exception){
                        val serv_message = ObjectHistoryJSON_list()
                        onLoadGetHistory(serv_message)
                    }
                },

                {
                    // A network error yields an empty history, just as a parse failure does.
                    Log.d("Error","That didn't work!")
                    val serv_message = ObjectHistoryJSON_list()
                    onLoadGetHistory(serv_message)
                }
            )
            stringRequest.retryPolicy = DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            queue.add(stringRequest) })



    }

    /**Функция включения/отключения push-уведомлений объекта */
    fun updateObjectPushMessEnable(
        obj_pid: Int,
        enable: Boolean,
                               onLoad: (Boolean, String) -> Unit)
    {

        //Замыкание вызова класса при завершении загрузки
        val onLoadSetObjectPushMess = onLoad

        // The server receives the flag as 1 or 0. For example obj_pid 12 with enable true gives
        // "...set_object_pushmess&pid=12&enable=1" plus the suffix.
        val intEn = if (enable) 1 else 0

        loginStat.getStrLoginURL() { success, result ->
            val url = "${Constants.SITE_API_URL}/?API_code=set_object_pushmess&pid=" + obj_pid + "&enable=" + intEn + result


            //Формируем запрос на выполнение
            val queue = loginStat.requestQueue
            val stringRequest = StringRequest(Request.Method.GET, url,

                { response ->
                    // Разбираем ответ от сервера
                    try {
                        val jsonObject: JSONObject? = (if (response!=null && response.length>0) {
                            JSONObject(response) }
                        else null)
                        // The callback receives whatever boolRes and message the BoolMessageJSON
                        // holds after update; for an empty body, update is passed null.
                        val loginMessage = BoolMessageJSON()
                        loginMessage.update(jsonObject)
                        onLoadSetObjectPushMess(loginMessage.boolRes, loginMessage.message)
                    } catch (e:Exception){
                        onLoadSetObjectPushMess(false, "Попробуйте позже")}
                },

                {
                    Log.d("Error","That didn't work!")
                    // This failure text differs from the parse-failure text above, so the UI can
                    // show that the connection was lost.
                    onLoadSetObjectPushMess(false, "Отсутсвует соединение с сервером")
                })
            stringRequest.retryPolicy = DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(stringRequest) }
    }
}
