/*
 * Wraps the site API's account calls (password login, phone and SMS login, session check,
 * registration, password reminder, SMS gate lookup) as Volley requests, each reporting back
 * through an onLoad callback. Empty or unparsable replies and network errors are turned into a
 * false result with a fixed message. Two objects hold shared state: loginKeyJSONautorizacia is the
 * current session, loaded from the keychain by checkLogin or filled by save_login_keys after a
 * successful login, and SMS_CODE carries the phone-login key from LoginByPhone to CheckLoginSMS,
 * so LoginByPhone must succeed first. getStrLoginURL turns the session into the auth query suffix
 * that later calls append.
 */
package ru.telsadex.pravorostamobile.Login.model

import ru.telsadex.pravorostamobile.Constant.Constants
import android.content.Context
import android.net.Uri
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONObject

import ru.telsadex.pravorostamobile.Global.func.phoneWithOutP7
import ru.telsadex.pravorostamobile.Global.model.Keychain
import ru.telsadex.pravorostamobile.Login.model.json.FileNameJSON
import ru.telsadex.pravorostamobile.Login.model.json.LoginKeyJSON
import ru.telsadex.pravorostamobile.User.model.json.BoolMessageJSON

class Login_Stat(val context: Context) {

    /**
     * Stores the session JSON under "login_key"; Logout also removes "sos_key" and "sos_stat" from
     * it.
     */
    val keychain: Keychain = Keychain(context)
    /**
     * In-memory session: written by checkLogin and save_login_keys, read by getStrLoginURL and
     * getOpenKey.
     */
    val loginKeyJSONautorizacia = LoginKeyJSON()
    /**
     * Set only by LoginByPhone through copy and read by CheckLoginSMS; before a successful
     * LoginByPhone it holds whatever a fresh LoginKeyJSON has.
     */
    val SMS_CODE: LoginKeyJSON = LoginKeyJSON()
    // One queue for every request to the site: its dispatcher threads start once and are kept.
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(context) }

    /**
     * Name and password are URI-encoded into the query; on success the reply is persisted before
     * onLoad runs, so the callback already sees the new session.
     */
    fun Login(name:String,pass:String,onLoad: (String,Boolean) -> Unit) {
        Log.d("Debug", "Login name pass")

        val url = "${Constants.SITE_API_URL}/?API_code=login&account="+Uri.encode(name)+"&pass="+Uri.encode(pass)

        val queue = requestQueue

        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->

                try {
                    // A null or empty body yields null, which is still passed to update, so
                    // isLogin decides the outcome rather than an exception.
                    val jsonObject = if (response != null && response.length > 0) JSONObject(response) else null
                    val obj_json = LoginKeyJSON()
                    obj_json.update(jsonObject)

                    if (jsonObject != null && obj_json.isLogin()) save_login_keys(jsonObject)
                    onLoad(obj_json.error, obj_json.isLogin())

                } catch (e: Exception) {
                    onLoad("Попробуйте позже",false )
                }
            },
            Response.ErrorListener { response ->
                Log.d("Error", "That didn't work!")
                onLoad("Отсутсвует соединени с сервером",false)
            })

        // Timeout 60000 ms, one retry, backoff multiplier 1.0: Volley grows the timeout by timeout
        // × multiplier, so the retry waits 120000 ms and the error listener can fire after about
        // 180 s.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            1,
            1.0f
        )
        queue.add(stringRequest)

    }

    /**
     * Callback gets (success, error text, SMS key).
     */
    fun LoginByPhone(phone:String, onLoad: (Boolean,String,String) -> Unit) {
        val url = "${Constants.SITE_API_URL}/?API_code=loginphone&phone=" + phoneWithOutP7(phone)

        val queue = requestQueue
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    val jsonObject = if (response != null && response.length > 0) JSONObject(response) else null
                    val obj_json = LoginKeyJSON()
                    obj_json.update(jsonObject)
                    var error = ""
                    var sms_key = ""
                    var is_login = false
                    // A server error wins; otherwise success needs both a non-empty key_open and
                    // user_id > 0.
                    if (obj_json.error.length>0){
                        error = obj_json.error
                    }else{
                        if (obj_json.key_open.length>0 && obj_json.user_id>0){
                            sms_key = obj_json.key_open
                            // Keeps user_id and key_open for the later CheckLoginSMS call.
                            SMS_CODE.copy(obj_json)
                            is_login = true
                        }else{
                            // Reached only when the error is empty, so this failure reports false
                            // with an empty message.
                            error = obj_json.error
                        }

                    }
                    onLoad(is_login,error,sms_key)

                } catch (e: Exception) {
                    onLoad(false,"Попробуйте позже","")
                }
            },
            Response.ErrorListener { response ->
                Log.d("Error", "That didn't work!")
                onLoad(false,"Отсутсвует соединени с сервером","")
            })

        stringRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            1,
            1.0f
        )
        queue.add(stringRequest)

    }


    /**
     * Sends the user_id and key stored by LoginByPhone; handles the reply exactly as Login does,
     * saving the session on success.
     */
    fun CheckLoginSMS(onLoad: (String,Boolean) -> Unit) {
        val url = "${Constants.SITE_API_URL}/?API_code=getloginphone&user_id=" + SMS_CODE.user_id + "&key=" + SMS_CODE.key_open

        val queue = requestQueue
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->

                try {
                    val jsonObject = if (response != null && response.length > 0) JSONObject(response) else null

                    val obj_json = LoginKeyJSON()
                    obj_json.update(jsonObject)

                    if (jsonObject != null && obj_json.isLogin()) save_login_keys(jsonObject)
                    onLoad(obj_json.error, obj_json.isLogin())

                } catch (e: Exception) {
                    onLoad("Попробуйте позже",false)
                }
            },
            Response.ErrorListener { response ->
                Log.d("Error", "That didn't work!")
                onLoad("Отсутсвует соединени с сервером",false)
            })

        stringRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            1,
            1.0f
        )
        queue.add(stringRequest)

    }

    /**
     * Sends the phone (through phoneWithOutP7), device key, user id and attempt count as a JSON
     * POST body; nothing is stored on success, and SMS_CODE is left unchanged.
     */
    fun LoginByPhoneOurSMS(phone:String,device_key:String,user_id:String,cntTry:Int, onLoad: (Boolean,String,Boolean,String,String) -> Unit) {
        val getPhone = phoneWithOutP7(phone)
        try {
            val jsonBody = JSONObject()
            jsonBody.put("Phone", getPhone)
            jsonBody.put("DeviceKey", device_key)
            jsonBody.put("user_id", user_id)
            jsonBody.put("cntTry", cntTry)
            val requestBody = jsonBody.toString()

            val queue = requestQueue
            val stringRequest: StringRequest = object : StringRequest(
                Request.Method.POST,
                "${Constants.SITE_API_URL}/?API_code=loginphoneoursms",
                Response.Listener<String> { response ->
                    // The response carries the secret key, so only its arrival is logged
                    Log.d("Debug", "LoginByPhoneOurSMS Response received")

                    try {
                        val jsonObject = if (response != null && response.length > 0) JSONObject(response) else null
                        val obj_json = LoginKeyJSON()
                        obj_json.update(jsonObject)
                        var error = ""
                        var send_result = false
                        // Unlike LoginByPhone, key_open is not required here: an empty error and
                        // user_id > 0 are enough.
                        if (obj_json.error.length==0 && obj_json.user_id>0){
                            send_result = true
                        }else{
                            error = obj_json.error
                        }
                        // The three extra fields fall back to false or "" when missing or when the
                        // reply was empty.
                        val isEndOf12hSMS:Boolean = jsonObject?.optBoolean("isEndOf12hSMS") ?: false
                        val smsRsTitle:String = jsonObject?.optString("smsRsTitle") ?: ""
                        val smsRsText:String = jsonObject?.optString("smsRsText") ?: ""

                        onLoad(send_result,error,isEndOf12hSMS,smsRsTitle,smsRsText)

                    } catch (e: Exception) {
                        onLoad(false,"Ошибка декодирования данных",false,"","")
                    }
                },
                Response.ErrorListener { error ->
                    Log.d("Error", "That didn't work!")
                    onLoad(false,"Отсутсвует соединение с сервером",false,"","")
                }) {
                // Overriding both methods makes Volley send the prepared JSON string as a UTF-8
                // body instead of form parameters.
                override fun getBodyContentType(): String = "application/json; charset=utf-8"

                override fun getBody(): ByteArray = requestBody.toByteArray(Charsets.UTF_8)
            }
            queue.add(stringRequest)
        } catch (e: Exception) {
            e.printStackTrace()
            onLoad(false,"Что-то пошло не так, попробуйте позже",false,"","")
        }
    }

    /**
     * Builds a VerificationPhoneOurSMSAction and hands it to getStrLoginURL as the callback, so it
     * receives the current login flag and the auth query suffix.
     */
    fun VerificationPhoneOurSMS(phone:String,device_key:String,user_id:String, onLoad : (Boolean,String,Boolean) -> Unit){

        val getPhone = phoneWithOutP7(phone)
        val verificationRequest = VerificationPhoneOurSMSAction(getPhone,device_key,user_id,this,onLoad)
        getStrLoginURL(verificationRequest)
    }

    /**
     * The phone is used as passed, without phoneWithOutP7, and the key goes into the "val"
     * parameter; a successful reply is saved as the session, like Login.
     */
    fun LoginByPhoneOurSMS_sendKey(phone:String,key:String, onLoad: (String,Boolean) -> Unit) {
        val url = "${Constants.SITE_API_URL}/?API_code=sms_our_gate&phone=" + phone + "&val=" + key

        val queue = requestQueue
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    val jsonObject = if (response != null && response.length > 0) JSONObject(response) else null
                    val obj_json = LoginKeyJSON()
                    obj_json.update(jsonObject)

                    if (jsonObject != null && obj_json.isLogin()) save_login_keys(jsonObject)
                    onLoad(obj_json.error, obj_json.isLogin())

                } catch (e: Exception) {
                    onLoad("Попробуйте позже",false)
                }
            },
            Response.ErrorListener { response ->
                Log.d("Error", "That didn't work!")
                onLoad("Отсутсвует соединени с сервером",false)
            })

        stringRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            1,
            1.0f
        )
        queue.add(stringRequest)

    }

    var isUpdeteNow: Boolean = false

    /**
     * Reloads the session from the keychain before sending, so getStrLoginURL and getOpenKey
     * reflect stored keys even if the request later fails.
     */
    fun checkLogin(onLoad: (Boolean) -> Unit){
        Log.d("Debug","##############################")
        Log.d("Debug","checkLogin()")
        Log.d("Debug","##############################")


        val json_login_key = keychain.getVal("login_key")
        loginKeyJSONautorizacia.update(json_login_key)

        val url = """${Constants.SITE_API_URL}/?API_code=check&user_id=${loginKeyJSONautorizacia.user_id}&user_key=${loginKeyJSONautorizacia.key_open}"""

        val queue = requestQueue
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    var boolLogin = false

                    val jsonObject = if (response != null && response.length > 0) JSONObject(response) else null

                    // Only a value whose text is "true" (any case) gives true; a missing key, an
                    // empty reply, or a value such as 1 (text "1") gives false.
                    if (jsonObject != null && jsonObject.has("BoolRes")) {
                        boolLogin = java.lang.Boolean.parseBoolean(jsonObject["BoolRes"].toString())
                    }

                    onLoad(boolLogin)
                } catch (e: Exception) {
                    onLoad(false)
                }

            },
            Response.ErrorListener { response ->
                Log.d("Error", "That didn't work!")
                onLoad(false)
            })

        stringRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            1,
            1.0f
        )

        // Add the request to the RequestQueue.
        queue.add(stringRequest)

    }

    /**
     * Email and password are URI-encoded, the phone goes through phoneWithOutP7; the callback gets
     * boolRes and message from BoolMessageJSON unchanged.
     */
    fun Register(email:String,pass:String,phone:String, onLoad: (Boolean,String) -> Unit) {
        val url = "${Constants.SITE_API_URL}/?API_code=create_user_new&email="+Uri.encode(email)+"&phone="+
                phoneWithOutP7(phone)+"&pass="+Uri.encode(pass)

        val queue = requestQueue
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->

                try {
                    val jsonObject = if (response != null && response.length > 0) JSONObject(response) else null
                    val obj_json = BoolMessageJSON()
                    obj_json.update(jsonObject)

                    onLoad(obj_json.boolRes, obj_json.message)
                } catch (e: Exception) {
                    onLoad(false, "Попробуйте позже")
                }

            },
            Response.ErrorListener { response ->
                Log.d("Error", "That didn't work!")
                onLoad(false, "Отсутсвует соединение с сервером")
            })

        stringRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            1,
            1.0f
        )
        queue.add(stringRequest)
    }

    /**
     * Same reply handling as Register; only the email is sent.
     */
    fun Remmpass(email:String, onLoad: (Boolean,String) -> Unit) {
        val url = "${Constants.SITE_API_URL}/?API_code=remmpass&email=${Uri.encode(email)}"

        val queue = requestQueue
        val stringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->

                try {
                    val jsonObject = if (response != null && response.length > 0) JSONObject(response) else null
                    val obj_json = BoolMessageJSON()
                    obj_json.update(jsonObject)

                    onLoad(obj_json.boolRes, obj_json.message)
                } catch (e: Exception) {
                    onLoad(false, "Попробуйте позже")
                }

            },
            Response.ErrorListener { response ->
                Log.d("Error", "That didn't work!")
                onLoad(false, "Отсутсвует соединение с сервером")
            })

        stringRequest.retryPolicy = DefaultRetryPolicy(
            60000,
            1,
            1.0f
        )
        queue.add(stringRequest)
    }

    /**
     * Edits the server's reply in place, so the in-memory session and the stored copy both carry
     * key_open_date.
     */
    private fun save_login_keys(jsonObject: JSONObject){
        Log.e("Debug","save_login_keys")

            // 60*3*1000 = 180000 ms, three minutes ahead; at a clock of 1,000,000 ms it stores
            // 1,180,000.
            jsonObject.put("key_open_date",System.currentTimeMillis()+(60*3*1000));

        loginKeyJSONautorizacia.update(jsonObject)
          keychain.putVal("login_key",jsonObject)
    }

    /**
     * Only the keychain entries are removed; loginKeyJSONautorizacia keeps its old values until
     * checkLogin reloads it.
     */
    fun Logout(){
        keychain.deleteKey("login_key")
        keychain.deleteKey("sos_key")
        keychain.deleteKey("sos_stat")
    }

    /**
     * Synchronous: calls onLoad at once. The suffix starts with "&" to follow an existing
     * "?API_code=..." query; user_id 42 and key "abc" give "&user_id=42&user_key=abc".
     */
    fun getStrLoginURL(onLoad: (Boolean, String) -> Unit){
        onLoad(loginKeyJSONautorizacia.isLogin(),"&user_id="+loginKeyJSONautorizacia.user_id+"&user_key="+loginKeyJSONautorizacia.key_open)
    }

    fun getPhoneSmsGate(onLoad: (Boolean,String) -> Unit) {
        // The login flag is ignored, so the request is sent even without a session.
        getStrLoginURL { isLogin, url_login ->
            val url = "${Constants.SITE_API_URL}/?API_code=get_phone_sms_gate" + url_login

            val queue = requestQueue
            val stringRequest = StringRequest(
                Request.Method.GET, url,
                Response.Listener<String> { response ->
                    try {
                        val jsonObject = if (response != null && response.length > 0) JSONObject(response) else null
                        val obj_json = FileNameJSON()
                        obj_json.update(jsonObject)
                        // Reports true whenever parsing does not throw, even if the file name came
                        // back empty.
                        onLoad(true, obj_json.file)
                    } catch (e: Exception) {
                        onLoad(false, "")
                    }
                },
                Response.ErrorListener { response ->
                    Log.d("Error", "That didn't work!")
                    onLoad(false, "")
                })

            stringRequest.retryPolicy = DefaultRetryPolicy(
                60000,
                1,
                1.0f
            )
            queue.add(stringRequest)
        }

    }

    /**
     * Returns the in-memory key, which may predate a Logout.
     */
    public fun getOpenKey() = loginKeyJSONautorizacia.key_open

}
