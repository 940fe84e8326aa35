/*
 * Reads a "file" string from JSON; a null object or missing key keeps the previous value.
 */
package ru.telsadex.pravorostamobile.Login.model.json

import org.json.JSONObject

class FileNameJSON {

    var file: String = ""

    fun update(jsonObject: JSONObject?) {
        jsonObject?.let {
            if (it.has("file")) {
                file = it.getString("file")
            }
        }
    }
}
