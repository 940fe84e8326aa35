/*
 * Rebuilds a list of FileNameJSON entries from a JSON array, one per element; each update replaces
 * the old contents, and null leaves it empty.
 */
package ru.telsadex.pravorostamobile.Login.model.json

import org.json.JSONArray

class FileNameJSON_list {
    val list = ArrayList<FileNameJSON>()

    fun update(jsonArray: JSONArray?) {
        list.clear()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val json = FileNameJSON()
                json.update(jsonArray.getJSONObject(i))
                list.add(json)
            }
        }
    }
}
