/*
 * Fills tariff fields from a JSON object, changing only those whose keys are present; a null
 * object changes nothing. Text fields are copied as strings. The integer and boolean fields are
 * also read as strings and then parsed, and a value that does not parse keeps the previous one, so
 * one bad value does not affect the other fields.
 */
package ru.telsadex.pravorostamobile.SOS.model.json

import org.json.JSONException
import org.json.JSONObject

class SosTarifInfoJSON {
    var id: Int = 0
    var name: String = ""
    var pay_first_min: String = ""
    var pay_min_for_start: String = ""
    var pay_in_month: String = ""
    var pay_over_click: String = ""
    var limit_click_in_year: Int = 0
    var limit_click_in_month: Int = 0
    var limit_day: Int = 0
    var is_visible: Boolean = false
    var description: String = ""
    var is_first_pay: Boolean = false

    @Throws(JSONException::class)
    fun update(jsonObject:JSONObject?) {
        jsonObject?.let {
            it.run {
                if (has("id")) {
                    // With "id": "7" the id becomes 7, while "7.5" or "abc" fails toIntOrNull and
                    // leaves id as it was.
                    getString("id").toIntOrNull()?.let {
                        id = it
                    }
                }
                if (has("name")) {
                    name = getString("name")
                }
                if (has("pay_first_min")) {
                    pay_first_min = getString("pay_first_min")
                }
                if (has("pay_min_for_start")) {
                    pay_min_for_start = getString("pay_min_for_start")
                }
                if (has("pay_in_month")) {
                    pay_in_month = getString("pay_in_month")
                }
                if (has("pay_over_click")) {
                    pay_over_click = getString("pay_over_click")
                }
                if (has("limit_click_in_year")) {
                    // The three limit fields are parsed the same way as id and stay 0 until a
                    // valid integer arrives.
                    getString("limit_click_in_year").toIntOrNull()?.let {
                        limit_click_in_year = it
                    }
                }
                if (has("limit_click_in_month")) {
                    getString("limit_click_in_month").toIntOrNull()?.let {
                        limit_click_in_month = it
                    }
                }
                if (has("limit_day")) {
                    getString("limit_day").toIntOrNull()?.let {
                        limit_day = it
                    }
                }
                if (has("is_visible")) {
                    // toBooleanStrictOrNull accepts only the exact strings "true" and "false", so
                    // "True" or "1" leaves is_visible unchanged.
                    getString("is_visible").toBooleanStrictOrNull()?.let {
                        is_visible = it
                    }
                }
                if (has("description")) {
                    description = getString("description")
                }
                if (has("is_first_pay")) {
                    // Uses the same strict parse as is_visible, so is_first_pay stays false unless
                    // "true" arrives.
                    getString("is_first_pay").toBooleanStrictOrNull()?.let {
                        is_first_pay = it
                    }
                }
            }
        }
    }
}
