/*
 * Parses login key data from JSON into mutable fields that isLogin and isNotOldKey then inspect.
 * Each update overwrites only the fields whose keys are present, so repeated updates merge into
 * earlier values.
 */
package ru.telsadex.pravorostamobile.Login.model.json

import android.util.Log
import org.json.JSONObject

class LoginKeyJSON {
    var user_id: Int = 0
    var key_open: String = ""
    var key_secret: String = ""
    var error: String = ""
    var key_open_date: Long? = null

    fun update(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            // optString yields an empty string for a missing key, so "42" sets 42, while a missing
            // or non-numeric value keeps the old id.
            user_id = jsonObject.optString("user_id").toIntOrNull() ?: user_id
            if (jsonObject.has("key_open")) key_open = jsonObject.getString("key_open")
            if (jsonObject.has("key_secret")) key_secret = jsonObject.getString("key_secret")
            if (jsonObject.has("error")) error = jsonObject.getString("error")
            if (jsonObject.has("key_open_date")) {
                // A non-numeric date becomes null.
                key_open_date = jsonObject.getString("key_open_date").toLongOrNull()
            }
        } else {
            Log.d("Debug", "LoginKeyJSON.update: jsonObject is null")
        }
    }

    fun copy(obj: LoginKeyJSON) {
        user_id = obj.user_id
        key_open = obj.key_open
        key_secret = obj.key_secret
        error = obj.error
    }

    fun isLogin(): Boolean = user_id > 0 && key_open.isNotEmpty() && key_secret.isNotEmpty()

    fun getMessage(): String = error

    fun isNotOldKey(): Boolean {
        // key_open_date is compared as epoch milliseconds, so the key counts as current only while
        // that instant is later than now.
        val now = System.currentTimeMillis()

        key_open_date?.let {
            if (it > now) {
                return true
            }
            Log.e("Debug", "Key id old")
        }
        Log.e("Debug", "key_open_date id null")
        return false
    }
}
