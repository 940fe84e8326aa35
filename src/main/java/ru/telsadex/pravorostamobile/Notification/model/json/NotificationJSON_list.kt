/*
 * Holds parsed notifications in server order; update rebuilds the list from a JSONArray, and print
 * logs one summary line per item.
 */
package ru.telsadex.pravorostamobile.Notification.model.json

import android.util.Log
import org.json.JSONArray

class NotificationJSON_list {
    val list = ArrayList<NotificationJSON>()

    fun update(jsonArray: JSONArray?) {
        // Clearing first makes each call replace the previous contents; a null array leaves the
        // list empty.
        list.clear()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                // A non-object element makes getJSONObject throw, leaving only the earlier items
                // in the list.
                val jsonObject = jsonArray.getJSONObject(i)
                val json = NotificationJSON()
                json.update(jsonObject)
                list.add(json)
            }
        }
    }

    fun print() {
        for (i in list.indices) {
            Log.d("Debug", "new: ${list[i].isNew}, id: ${list[i].id}, mobile_notifications_for_id:  ${list[i].mobile_notifications_for_id}, mobile_notifications_type_id:  ${list[i].mobile_notifications_type_id}, is_show_baner:  ${list[i].is_show_baner}, title:  ${list[i].title}")
        }
    }
}
