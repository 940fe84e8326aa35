/*
 * Runs the SOS feature's server calls and keeps the user's SOS key and cached SOS statistics in
 * the keychain. Most calls first ask loginStat.getStrLoginURL for a login query suffix, add it to
 * an API_code URL, queue a Volley StringRequest on loginStat.requestQueue with a 60-second
 * timeout, and report the outcome through the caller's callback. Failures are reported as empty
 * lists, null objects or false with a message, so no exception reaches the caller. The SOS key
 * exists in three places that are kept in step: the keychain entry "sos_key" as a hex string,
 * SOS_ID_KEY_STR, and its byte form SOS_ID_KEY_UI8ARR.
 */
package ru.telsadex.pravorostamobile.SOS.model

import ru.telsadex.pravorostamobile.Constant.Constants
import android.content.Context
import android.provider.Settings
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import org.json.JSONArray
import org.json.JSONObject

import ru.telsadex.pravorostamobile.Global.model.Keychain
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Login.model.json.FileNameJSON_list
import ru.telsadex.pravorostamobile.SOS.model.json.KeychaineSosStatJSON
import ru.telsadex.pravorostamobile.SOS.model.json.SosKeyTarifClickJSON
import ru.telsadex.pravorostamobile.User.model.json.BoolMessageJSON

class Sos_Stat(val context: Context, val loginStat: Login_Stat) {

    private val howItWorksApiCode = "get_sos_how_it_work"
    val keychain = Keychain(context)
    /**
     * Byte form of SOS_ID_KEY_STR; it holds eight zero bytes until update() or a server response
     * replaces it, and it can then be shorter than eight bytes.
     */
    var SOS_ID_KEY_UI8ARR = UByteArray(8)
    /**
     * Stays empty until getUserId or a server response sets it; regSosClickSite sends whatever
     * value it holds at call time.
     */
    var SOS_ID_KEY_STR = ""

    /**
     * One shared instance: keychaineGetSosStat returns this same object, so later reads and
     * updates change what earlier callers hold.
     */
    val keychaineSosStatJSON_Save: KeychaineSosStatJSON =  KeychaineSosStatJSON()

    /**
     * getUserId also sets SOS_ID_KEY_STR as a side effect, so this one call refreshes both forms
     * of the key.
     */
    fun update() {
        this.SOS_ID_KEY_UI8ARR = this.getUserId()
    }

    fun updateListFileSos(  onLoad: (FileNameJSON_list) -> Unit ) {
        val op_name: String = "get_sos_photo_list"
        loginStat.getStrLoginURL {
                _, str_login_url ->
            val URL: String =  "${Constants.SITE_API_URL}/?API_code=" + op_name + str_login_url
            val queue = loginStat.requestQueue
            val stringRequest = StringRequest(Request.Method.GET, URL,  Response.Listener<String> { response ->
                try {
                    // An empty body reaches FileNameJSON_list.update as null, and a parse error
                    // goes to the catch below; both hand the caller an empty list, the same result
                    // as a network error.
                    val jsonobj = if (response != null && response.length > 0) JSONArray(response) else null
                    val fileList = FileNameJSON_list()
                    fileList.update(jsonobj)
                    onLoad(fileList)
                } catch (ex: Exception) {
                    onLoad(FileNameJSON_list())
                }
            }, Response.ErrorListener {  Log.d("Error", "That didn't work!") ; onLoad(FileNameJSON_list()) })
            // The timeout is 60000 ms per attempt, with Volley's default retry count and backoff.
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(stringRequest)
        }
    }
//========   SOS PHOTO  ===========
    fun deleteSosPhoto(filename: String, onLoad: (Boolean) -> Unit) {
        // The request is built by deleteSosPhotoRequest around this instance and given to
        // getStrLoginURL as its callback.
        loginStat.getStrLoginURL(
            deleteSosPhotoRequest(
                filename,
                this,
                onLoad
            )
        )
    }
    fun uploadSosPhoto(imgBase64: String, onLoad: (Boolean, String) -> Unit) {
        loginStat.getStrLoginURL(
            uploadSosPhotoRequest(
                imgBase64,
                this,
                onLoad
            )
        )
    }

    /**
     * Получает описание работы СОС с сервера.
     * @param onLoad callback(isSuccess, htmlContent, errorMessage)
     */
    fun getHowItWorksHtml(onLoad: (Boolean, String, String) -> Unit) {
        // The callback gets (true, html, "") on success, or false with a Russian user message:
        // description unavailable, decoding error, or no connection.
        loginStat.getStrLoginURL { _, str_login_url ->
            val url = "${Constants.SITE_API_URL}/?API_code=${howItWorksApiCode}${str_login_url}"
            val queue = loginStat.requestQueue
            val stringRequest = StringRequest(
                Request.Method.GET,
                url,
                Response.Listener { response ->
                    try {
                        // A body that starts with "{" but is not valid JSON throws here and ends
                        // in the decoding-error message.
                        val html = parseHtmlResponse(response)
                        if (html.isNotBlank()) {
                            onLoad(true, html, "")
                        } else {
                            onLoad(false, "", "Описание пока недоступно")
                        }
                    } catch (ex: Exception) {
                        onLoad(false, "", "Ошибка декодирования данных")
                    }
                },
                Response.ErrorListener {
                    Log.d("Error", "That didn't work!")
                    onLoad(false, "", "Отсутствует соединение с сервером")
                }
            )
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(stringRequest)
        }
    }

    /**
     * A body not starting with "{" is returned trimmed as raw HTML. For JSON, the keys html, text,
     * description and content are tried in that order and the first one present wins, even if
     * empty. For example {"text":"abc"} gives "abc", and {"foo":1} gives "", which the caller
     * reports as unavailable.
     */
    private fun parseHtmlResponse(response: String?): String {
        if (response.isNullOrBlank()) return ""
        val trimmed = response.trim()
        if (!trimmed.startsWith("{")) return trimmed

        val obj = JSONObject(trimmed)
        if (obj.has("html")) return obj.optString("html")
        if (obj.has("text")) return obj.optString("text")
        if (obj.has("description")) return obj.optString("description")
        if (obj.has("content")) return obj.optString("content")
        return ""
    }

    fun getIMEI(): String {
        // ANDROID_ID is read from Settings.Secure; the !! throws if the resolver returns null.
        return Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID)!!
    }

    // Parses up to 8 hex byte pairs of the string into a byte array
    fun str_to_UUID8(str: String)  :  UByteArray {
        // Reads two characters per step and stops after 16 characters, so at most 8 bytes are
        // produced. For example "0a1B" gives [0x0A, 0x1B]. A non-hex pair throws
        // NumberFormatException to the caller.
        var idKey_arr_ubyte = UByteArray( 0)
        var i: Int = 0
        while (i < str.length && i < 16) {
            val UI8: UByte = str.substring(i, i + 2).toUByte(radix = 16)
            idKey_arr_ubyte += UI8
            i += 2
        }
        return idKey_arr_ubyte
    }
    /**
     * There are three cases. A stored "sos_key" with UUID8 is parsed and used. A stored "sos_key"
     * without UUID8 returns an empty array and leaves SOS_ID_KEY_STR unchanged. No stored key
     * means ANDROID_ID becomes the key and is saved, so later calls take the first case.
     */
    fun getUserId() : UByteArray {
        val idKey_arr_ubyte = UByteArray(0)
        val json_sosKey: JSONObject? = this.keychain.getVal("sos_key")
        if(json_sosKey != null) {
            if(json_sosKey.has("UUID8")) {
                val UUID8: String = json_sosKey.getString("UUID8")
                val UUID:UByteArray = this.str_to_UUID8(UUID8)
                this.SOS_ID_KEY_STR = UUID8
                return UUID
            }
        } else {
            val soskey: String = this.getIMEI()
            val UUID: UByteArray = this.str_to_UUID8(soskey)
            this.SOS_ID_KEY_STR = soskey
            this.updateUserIdKeychaine(soskey)
            return UUID
        }
        return idKey_arr_ubyte
    }

    /**
     * Replaces the whole "sos_key" entry with an object that holds only UUID8.
     */
    fun updateUserIdKeychaine(soskey: String) {
        val jObj = JSONObject()
        jObj.put("UUID8", soskey)
        this.keychain.putVal("sos_key", jObj)
    }

    /**
     * Reads the keychain on every call and refreshes the shared cached object in place instead of
     * making a new one.
     */
    fun keychaineGetSosStat() : KeychaineSosStatJSON {
        val KeychainStatJSON = this.keychain.getVal("sos_stat")
        keychaineSosStatJSON_Save.update(KeychainStatJSON)
        return keychaineSosStatJSON_Save
    }

    fun keychaineUpdateSosStat(keychaineSosStatJSON: KeychaineSosStatJSON) {
        // Comparing with the cache first skips keychain writes when nothing changed. Copying into
        // the cache keeps it equal to what was last written.
        if(!this.keychaineSosStatJSON_Save.isEqual(keychaineSosStatJSON)) {
            Log.e("Debug", "keychaineUpdateSosStat")
            this.keychaineSosStatJSON_Save.copy(keychaineSosStatJSON)
            this.keychain.putVal("sos_stat", this.keychaineSosStatJSON_Save.json())
        }
    }


// =========  SOS KEY && TARIF
    fun getSosKeyTarifClickSite(onLoad: (SosKeyTarifClickJSON?) -> Unit) {
        loginStat.getStrLoginURL {
                _, str_login_url ->
            val op_name: String = "get_sos_click"
            val requestUrl: String =  "${Constants.SITE_API_URL}/?API_code=" + op_name + str_login_url
            val queue = loginStat.requestQueue
            val stringRequest = StringRequest(Request.Method.GET, requestUrl,  Response.Listener<String> { response ->
                try {
                    // An empty body gives null to SosKeyTarifClickJSON.update; invalid JSON goes
                    // to the catch and the callback gets null.
                    val jsonobj = if (response != null && response.length > 0) JSONObject(response) else null
                    val sosKeyTarifClrickJSON = SosKeyTarifClickJSON()
                    sosKeyTarifClrickJSON.update(jsonobj)
                    // A key from the server replaces the stored key in all three places. Without
                    // one, the key is requested through setSOSKeyFromSite, whose result is
                    // ignored, and onLoad below runs without waiting for it.
                    if(sosKeyTarifClrickJSON.key.key.length > 0) {
                        this.updateUserIdKeychaine(sosKeyTarifClrickJSON.key.key)
                        this.SOS_ID_KEY_UI8ARR = this.str_to_UUID8(sosKeyTarifClrickJSON.key.key)
                        this.SOS_ID_KEY_STR = sosKeyTarifClrickJSON.key.key
                    } else {
                        this.setSOSKeyFromSite { _, _ -> }
                    }
                    onLoad(sosKeyTarifClrickJSON)
                } catch (ex: Exception) { ex.printStackTrace(); onLoad(null) }
            }, Response.ErrorListener {   onLoad(null) })
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(stringRequest)

        }

    }
    fun regSosClickSite(onLoad: (SosKeyTarifClickJSON?) -> Unit) {
        loginStat.getStrLoginURL {
                _, str_login_url ->
            val op_name: String = "reg_sos_click"
            // The current SOS_ID_KEY_STR goes into the query as it stands; if update() or an
            // earlier response has not set it, the key parameter is empty.
            val requestUrl: String =  "${Constants.SITE_API_URL}/?API_code=" + op_name + "&key=" +this.SOS_ID_KEY_STR + str_login_url
            val queue = loginStat.requestQueue
            val stringRequest = StringRequest(Request.Method.GET, requestUrl,  Response.Listener<String> { response ->
                try {
                    val jsonobj = if (response != null && response.length > 0) JSONObject(response) else null
                    val sosKeyTarifClrickJSON =  SosKeyTarifClickJSON()
                    sosKeyTarifClrickJSON.update(jsonobj)
                    // Unlike getSosKeyTarifClickSite, an empty key here keeps the current key and
                    // makes no fallback request.
                    if(sosKeyTarifClrickJSON.key.key.length > 0) {
                        this.updateUserIdKeychaine(sosKeyTarifClrickJSON.key.key)
                        this.SOS_ID_KEY_UI8ARR = str_to_UUID8(sosKeyTarifClrickJSON.key.key)
                        this.SOS_ID_KEY_STR = sosKeyTarifClrickJSON.key.key
                    }
                    onLoad(sosKeyTarifClrickJSON)
                } catch (ex: Exception) {  onLoad(null) }
            }, Response.ErrorListener {  Log.d("Error", "That didn't work!") ; onLoad(null) })
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(stringRequest)
        }
    }

    fun setSOSKeyFromSite(onLoad: (Boolean, String) -> Unit) {
        Log.e("Debug", "setSOSKeyFromSite")
        // ANDROID_ID is read synchronously, before the login URL is fetched, and passed to
        // setSOSKeyFromSiteRequest together with this instance.
        val imei = this.getIMEI();
        loginStat.getStrLoginURL(setSOSKeyFromSiteRequest(imei, this, onLoad))
    }

    fun ActivateSOS(onLoad: (Boolean, String) -> Unit) {
        Log.e("Debug", "ActivateSOS")
        val imei : String = this.getIMEI()
        loginStat.getStrLoginURL {
                _, str_login_url ->
            val op_name: String = "activate_sos"
            val URL: String =  "${Constants.SITE_API_URL}/?API_code=" + op_name + str_login_url
            val queue = loginStat.requestQueue
            val stringRequest = StringRequest(Request.Method.GET, URL,  Response.Listener<String> { response ->
                try {
                    // A parse failure gives false with a "try later" message, and a network error
                    // gives false with the no-connection message; otherwise the server's boolRes
                    // and message are passed through.
                    val jsonobj = if (response != null && response.length > 0) JSONObject(response) else null
                    val boolmessageJSON = BoolMessageJSON()
                    boolmessageJSON.update(jsonobj)
                    onLoad(boolmessageJSON.boolRes, boolmessageJSON.message)
                } catch (ex: Exception) { onLoad(false, "Попробуйте позже") }
            }, Response.ErrorListener {  Log.d("Error", "That didn't work!") ; onLoad(false, "Отсутствует соединение с сервером") })
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(stringRequest)
        }
    }




    /**
     * The tariff number is passed unchanged to changeTarifRequest, which builds the request that
     * getStrLoginURL then runs.
     */
    fun changeTarif(tarif: Int, onLoad: (Boolean, String) -> Unit) {
        loginStat.getStrLoginURL(
            changeTarifRequest(
                tarif,
                this,
                onLoad
            )
        )
    }

}
