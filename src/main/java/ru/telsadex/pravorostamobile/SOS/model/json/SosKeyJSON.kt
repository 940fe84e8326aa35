/*
 * Fills the key fields from a JSON object, changing only those whose keys are present; a null
 * object changes nothing.
 */
package ru.telsadex.pravorostamobile.SOS.model.json

import org.json.JSONException
import org.json.JSONObject

class SosKeyJSON {
    var user_id: Int = 0
    var key: String = ""
    var guid_1c_object: String = ""
    var guid_1c_dogovor: String = ""

    @Throws(JSONException::class)
    fun update(jsonObject:JSONObject?) {
        jsonObject?.let {
            it.run {
                if (has("user_id")) {
                    // user_id is read as a string and then parsed: "42" gives 42, while a value
                    // that is not an integer, such as "12a", leaves the old id.
                    val value = getString("user_id")
                    value.toIntOrNull()?.let {
                        user_id = it
                    }
                }
                if (has("key")) {
                    key = getString("key")
                }
                if (has("guid_1c_object")) {
                    guid_1c_object = getString("guid_1c_object")
                }
                if (has("guid_1c_dogovor")) {
                    guid_1c_dogovor = getString("guid_1c_dogovor")
                }
            }
        }
    }
}
