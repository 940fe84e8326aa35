/*
 * Rebuilds the whole list from a JSON array, with one UserDopInfoJSON per element, in array order.
 */
package ru.telsadex.pravorostamobile.User.model.json

import org.json.JSONArray

class UserDopInfoJSON_list {
    val list = ArrayList<UserDopInfoJSON>()

    fun update(jsonArray: JSONArray?) {
        // A null array leaves the list empty.
        list.clear()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val json = UserDopInfoJSON()
                json.update(jsonArray.getJSONObject(i))
                list.add(json)
            }
        }
    }
}
