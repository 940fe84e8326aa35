/*
 * Holds one extra user property with its value, id and verification flag, filled from a JSON
 * object by update.
 */
package ru.telsadex.pravorostamobile.User.model.json

import org.json.JSONException
import org.json.JSONObject

class UserDopInfoJSON {
    var id = 0

    var propert: String = ""

    var value: String = ""

    var is_verified = false



    @Throws(JSONException::class)
    fun update(jsonObject: JSONObject?) {
        jsonObject?.let {
            if (it.has("id")) {
                // A non-numeric id, such as "12a", keeps the previous id.
                it.getString("id").toIntOrNull()?.let { a -> id = a }
            }
            if (it.has("propert")) {
                propert = it.getString("propert")
            }
            if (it.has("value")) {
                value = it.getString("value")
            }
            if (it.has("is_verified")) {
                // Only exact true or false sets is_verified.
                it.getString("is_verified").toBooleanStrictOrNull()?.let { a -> is_verified = a }
            }
        }
    }
}
