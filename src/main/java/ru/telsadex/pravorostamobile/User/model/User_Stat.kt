/*
 * Sends the signed-in user's account calls to the site: reading and saving the profile, the push
 * token, the password, the phone check and SMS, contracts and scanned documents. Every method goes
 * through request, which waits for loginStat's login suffix and sends a GET, or a POST when a JSON
 * body is given, on the shared queue. It then hands the raw reply to the method's parser. A parser
 * that throws on a bad reply is caught in request, and onError answers instead. The last profile
 * read that parsed is kept for getUserInfoJSON.
 */
package ru.telsadex.pravorostamobile.User.model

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
import ru.telsadex.pravorostamobile.Login.model.json.FileNameJSON
import ru.telsadex.pravorostamobile.Login.model.json.FileNameJSON_list
import ru.telsadex.pravorostamobile.User.model.json.BoolMessageJSON
import ru.telsadex.pravorostamobile.User.model.json.UserInfoJSON

class User_Stat(val context: Context, val loginStat: Login_Stat) {

    /**
     * Starts as an empty UserInfoJSON and is replaced only by a read that parses; a failed read
     * answers this old value.
     */
    private var userInfoJSON = UserInfoJSON()

    /** The user of the last successful update. */
    fun getUserInfoJSON(): UserInfoJSON = userInfoJSON

    fun update(onLoad: (Boolean, UserInfoJSON) -> Unit) {
        request("get_user_info", "", null, { response ->
            val user = UserInfoJSON()
            // An empty or non-JSON reply throws here, so request answers onLoad(false, previous
            // user).
            user.update(JSONObject(response))
            // Assigned only after a full parse, so a bad reply does not clear the cached user.
            userInfoJSON = user
            onLoad(true, user)
        }, { onLoad(false, userInfoJSON) })
    }

    fun updatePushToken(token: String, onLoad: (Boolean) -> Unit) {
        request("update_push_token", "&token=" + Uri.encode(token), null,
            { response -> onLoad(boolMessage(response).boolRes) }, { onLoad(false) })
    }

    fun saveUserInfo(firstName: String, middleName: String, lastName: String, phone: String, onLoad: (Boolean, String) -> Unit) {
        // The name parts are URL-encoded; the phone goes through phoneWithOutP7 instead.
        val params = "&first_name=" + Uri.encode(firstName) + "&middl_name=" + Uri.encode(middleName) +
                "&last_name=" + Uri.encode(lastName) + "&phone=" + phoneWithOutP7(phone)
        request("save_user_info", params, null, { response ->
            val obj_json = boolMessage(response)
            onLoad(obj_json.boolRes, obj_json.message)
        }, { mess -> onLoad(false, mess) })
    }

    /** Answers the avatar's new path on the site. */
    fun postAvatar(base64: String, onLoad: (Boolean, String) -> Unit) {
        // A POST with {"img": base64}. The success flag and the path are both read from the same
        // reply.
        request("post_avatar", "", JSONObject().put("img", base64),
            { response -> onLoad(boolMessage(response).boolRes, fileName(response)) }, { onLoad(false, "") })
    }

    fun changePass(pass: String, onLoad: (Boolean, String) -> Unit) {
        // The password is URL-encoded before it goes into the query.
        request("change_pass", "&pass=" + Uri.encode(pass), null, { response ->
            val obj_json = boolMessage(response)
            onLoad(obj_json.boolRes, obj_json.message)
        }, { mess -> onLoad(false, mess) })
    }

    /** Answers the code the user must text to the SMS gate from this phone ("file" of the reply). */
    fun PhoneVerified(phone: String, onLoad: (Boolean, String, String) -> Unit) {
        request("phone_verified", "&phone=" + phoneWithOutP7(phone), null, { response ->
            val obj_json = boolMessage(response)
            // The flag, the message and the code all come from the one reply, parsed twice.
            onLoad(obj_json.boolRes, obj_json.message, fileName(response))
        }, { mess -> onLoad(false, mess, "") })
    }

    /** Sends the text to the SMS gate through the site, as from the phone. */
    fun sendSMS(phone: String, sms: String, onLoad: (Boolean) -> Unit) {
        request("send_sms", "&phone=" + phoneWithOutP7(phone) + "&sms=" + Uri.encode(sms), null,
            { response -> onLoad(boolMessage(response).boolRes) }, { onLoad(false) })
    }

    fun requestArrDogovorFileName(onLoad: (FileNameJSON_list) -> Unit) {
        // Shares requestFileList with the scan list, so failure and an empty list look the same to
        // the caller.
        requestFileList("get_dogovor_list", onLoad)
    }

    fun listFileScanDoc(onLoad: (FileNameJSON_list) -> Unit) {
        requestFileList("get_scan_doc_list", onLoad)
    }

    fun deleteFileScanDoc(filename: String, onLoad: (Boolean) -> Unit) {
        request("delete_scan_doc", "&file=" + Uri.encode(filename), null,
            { response -> onLoad(boolMessage(response).boolRes) }, { onLoad(false) })
    }

    /** Answers the new scan's file name. */
    fun uploadFileScanDoc(base64: String, onLoad: (Boolean, String) -> Unit) {
        request("upload_scan_doc", "", JSONObject().put("img", base64),
            { response -> onLoad(boolMessage(response).boolRes, fileName(response)) }, { onLoad(false, "") })
    }

    private fun requestFileList(op_name: String, onLoad: (FileNameJSON_list) -> Unit) {
        request(op_name, "", null, { response ->
            val fileList = FileNameJSON_list()
            // An empty reply gives an empty list. A reply that is not a JSON array throws and,
            // through onError, also answers an empty list.
            fileList.update(if (response.isNotEmpty()) JSONArray(response) else null)
            onLoad(fileList)
        }, { onLoad(FileNameJSON_list()) })
    }

    private fun boolMessage(response: String): BoolMessageJSON {
        val obj_json = BoolMessageJSON()
        // Throws on an empty or non-JSON reply; request turns that into onError("Попробуйте
        // позже").
        obj_json.update(JSONObject(response))
        return obj_json
    }

    private fun fileName(response: String): String {
        val obj_json = FileNameJSON()
        obj_json.update(JSONObject(response))
        return obj_json.file
    }

    /**
     * GET, or POST of the JSON body when there is one, with the login suffix. A reply that does not
     * parse answers onError("Попробуйте позже"), a network error onError with the connection message.
     */
    private fun request(op_name: String, params: String, jsonBody: JSONObject?, onResponse: (String) -> Unit, onError: (String) -> Unit) {
        loginStat.getStrLoginURL { _, str_login_url ->
            val url = "${Constants.SITE_API_URL}/?API_code=" + op_name + params + str_login_url
            // Serialised once here. Its presence alone picks POST over GET.
            val requestBody = jsonBody?.toString()
            val queue = loginStat.requestQueue
            val stringRequest: StringRequest = object : StringRequest(
                if (requestBody == null) Request.Method.GET else Request.Method.POST, url,
                Response.Listener<String> { response ->
                    try {
                        // A null reply becomes "", which the JSON parsers reject by throwing, so
                        // it ends in onError as well.
                        onResponse(response ?: "")
                    } catch (e: Exception) {
                        onError("Попробуйте позже")
                    }
                },
                Response.ErrorListener {
                    Log.d("Error", "That didn't work!")
                    onError("Отсутсвует соединение с сервером")
                }) {
                override fun getBodyContentType(): String = "application/json; charset=utf-8"

                // Null for a GET, so no body is sent.
                override fun getBody(): ByteArray? = requestBody?.toByteArray(Charsets.UTF_8)
            }
            // A 60 s timeout with one retry at the same timeout.
            stringRequest.retryPolicy = DefaultRetryPolicy(60000, 1, 1.0f)
            queue.add(stringRequest)
        }
    }
}
