/*
 * Replaces the list's contents with one ObjectHistoryJSON per element of a JSON array.
 */
package ru.telsadex.pravorostamobile.HomeObject.model.json

import org.json.JSONArray

class ObjectHistoryJSON_list {
    val list = ArrayList<ObjectHistoryJSON>()

    fun update(jsonArray: JSONArray?) {
        list.clear()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val json = ObjectHistoryJSON()
                // A non-object element makes getJSONObject throw, with the earlier entries already
                // added.
                json.update(jsonArray.getJSONObject(i))
                list.add(json)
            }
        }
    }
}
