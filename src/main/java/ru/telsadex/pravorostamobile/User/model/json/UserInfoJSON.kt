/*
 * Holds a user's profile fields and a list of extra properties, filled in place from a JSON
 * object. update copies each present key into its field and passes the arr_info array to the
 * nested list's own update. Scalar fields whose keys are missing keep their earlier values, and a
 * null object changes nothing.
 */
package ru.telsadex.pravorostamobile.User.model.json

import org.json.JSONException
import org.json.JSONObject

class UserInfoJSON {
    var id = 0

    var login: String = ""

    var email: String = ""

    var avatar: String = ""

    var sex: String = ""

    var first_name: String = ""

    var middl_name: String = ""

    var last_name: String = ""

    var arr_info: UserDopInfoJSON_list = UserDopInfoJSON_list()


    @Throws(JSONException::class)
    fun update(jsonObject: JSONObject?) {
        jsonObject?.let {
            if (it.has("id")) {
                // Ids that are not integer strings keep the previous value.
                it.getString("id").toIntOrNull()?.let { a -> id = a }
            }
            if (it.has("login")) {
                login = it.getString("login")
            }
            if (it.has("email")) {
                email = it.getString("email")
            }
            if (it.has("avatar")) {
                avatar = it.getString("avatar")
            }
            if (it.has("sex")) {
                sex = it.getString("sex")
            }
            if (it.has("first_name")) {
                first_name = it.getString("first_name")
            }
            if (it.has("middl_name")) {
                middl_name = it.getString("middl_name")
            }
            if (it.has("last_name")) {
                last_name = it.getString("last_name")
            }

            if (it.has("arr_info")) {
                // getJSONArray throws JSONException if arr_info is not an array.
                arr_info.update(it.getJSONArray("arr_info"))
            }
        }
    }
}
