/*
 * Rebuilds the whole list from a JSON array, with one HomeObjectJSON per element, in array order.
 */
package ru.telsadex.pravorostamobile.HomeObject.model.json

import org.json.JSONArray

class HomeObjectJSON_list {
    val list = ArrayList<HomeObjectJSON>()

    fun update(jsonArray: JSONArray?) {
        // A null array leaves the list empty.
        list.clear()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val json = HomeObjectJSON()
                json.update(jsonArray.getJSONObject(i))
                list.add(json)
            }
        }
    }
}
