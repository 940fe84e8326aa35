/*
 * Reads "count" from a SOS click reply as a string and keeps it only if it parses as an Int. A
 * null object, or a missing or non-numeric count, leaves the previous value.
 */
package ru.telsadex.pravorostamobile.SOS.model.json

import org.json.JSONException
import org.json.JSONObject

class SosClickJSON {
    // SOS clicks already used this month.
    var count: Int = 0

    @Throws(JSONException::class)
    fun update(jsonObject: JSONObject?) {
        jsonObject?.let {
            it.run {
                if (has("count")) {
                    getString("count").toIntOrNull()?.let {
                        count = it
                    }
                }
            }
        }
    }
}
