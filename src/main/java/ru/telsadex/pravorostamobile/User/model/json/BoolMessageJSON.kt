/*
 * Holds a boolean result and message parsed from JSON; update changes only fields whose keys are
 * present.
 */
package ru.telsadex.pravorostamobile.User.model.json

import org.json.JSONException
import org.json.JSONObject

class BoolMessageJSON {
    var boolRes         = false

    var message         = ""



    @Throws(JSONException::class)
    fun update(js: JSONObject?) {
        js?.let {
            if (it.has("BoolRes")) {
                // Anything but exact true or false leaves boolRes unchanged.
                it.getString("BoolRes").toBooleanStrictOrNull()?.let { a -> boolRes = a
                }
            }
            if (it.has("Message")) {
                message = it.getString("Message")
            }
        }
    }
}
