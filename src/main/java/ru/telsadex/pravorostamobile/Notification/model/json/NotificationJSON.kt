/*
 * Holds one notification, filled by update from a JSON object. Each key is read only if present,
 * so a missing key keeps the default (0, false or an empty string) or the value from an earlier
 * update.
 */
package ru.telsadex.pravorostamobile.Notification.model.json

import org.json.JSONObject

class NotificationJSON {
    var id = 0
    var mobile_notifications_for_id = 0 //ID для кого
    var mobile_notifications_type_id = 0 //ID типа
    var is_show_baner = false //Показывать ли сразу в виде баннера
    var title: String = ""
    var anons: String = ""
    var text: String = ""
    var link_name: String = ""
    var link: String = ""
    var app_version = 0
    var date: String = ""

    var isNew = false

    fun update(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            // getString returns numbers as text too, so both 5 and "5" parse; text such as "abc"
            // makes toInt throw NumberFormatException, and the fields after it are not read.
            if (jsonObject.has("id")) id = jsonObject.getString("id").toInt()
            if (jsonObject.has("mobile_notifications_for_id")) mobile_notifications_for_id = jsonObject.getString("mobile_notifications_for_id").toInt()
            if (jsonObject.has("mobile_notifications_type_id")) mobile_notifications_type_id = jsonObject.getString("mobile_notifications_type_id").toInt()
            // Only the value 1 gives true; 0 or any other integer gives false.
            if (jsonObject.has("is_show_baner")) is_show_baner = if (jsonObject.getString("is_show_baner").toInt() == 1) true else false
            if (jsonObject.has("title")) title = jsonObject.getString("title")
            if (jsonObject.has("anons")) anons = jsonObject.getString("anons")
            if (jsonObject.has("text")) text = jsonObject.getString("text")
            if (jsonObject.has("link_name")) link_name = jsonObject.getString("link_name")
            if (jsonObject.has("link")) link = jsonObject.getString("link")
            if (jsonObject.has("app_version")) app_version = jsonObject.getString("app_version").toInt()
            // Keeps the text before the first space, so a "date time" value keeps only its date
            // part; a value with no space is kept whole.
            if (jsonObject.has("date")) date = jsonObject.getString("date").split(" ")[0]
            if (jsonObject.has("isNew")) isNew = jsonObject.getBoolean("isNew")
        }
    }
}
