/*
 * Reads one JSONObject into id, wizard_find_id, date, phone, sms and is_dogovor_create through
 * update, and no method here writes JSON back. Each numeric key is read as a string and converted
 * with toIntOrNull, so "7" sets 7, while "7a" or an absent key keeps the previous number, which
 * starts at 0.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model.json

import org.json.JSONObject

class SosDogovorSmsJSON {
    var id = 0
    var wizard_find_id = 0
    var date = ""
    var phone = ""
    var sms = ""
    var is_dogovor_create = 0

    fun update(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.has("id")) {
                jsonObject.getString("id").toIntOrNull()?.let { id = it }
            }
            if (jsonObject.has("date")) {
                date = jsonObject.getString("date")
            }
            if (jsonObject.has("phone")) {
                phone = jsonObject.getString("phone")
            }
            if (jsonObject.has("sms")) {
                sms = jsonObject.getString("sms")
            }
            if (jsonObject.has("wizard_find_id")) {
                jsonObject.getString("wizard_find_id").toIntOrNull()?.let { wizard_find_id = it }
            }
            if (jsonObject.has("is_dogovor_create")) {
                jsonObject.getString("is_dogovor_create").toIntOrNull()?.let { is_dogovor_create = it }
            }
        }
    }
}
