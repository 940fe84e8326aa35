/*
 * Fills the fields below from a JSONObject through update, which reads every key as a string and
 * assigns only the keys that are present. Numeric and flag keys are parsed with toIntOrNull, so an
 * unparsable value keeps the field's previous value. The four pay_ fields stay as raw strings with
 * no parsing.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model.json

import org.json.JSONObject

class SosTarifInfoJSON {
    var id = 0
    var name = ""
    var pay_first_min = ""
    var pay_min_for_start = ""
    var pay_in_month = ""
    var pay_over_click = ""
    /**
     * These limits stay 0 until update finds a whole-number string; "12.5" is not parsed and
     * leaves the value unchanged.
     */
    var limit_click_in_year = 0
    var limit_click_in_month = 0
    var limit_day = 0
    var is_visible = false
    var is_first_pay = false
    var description = ""

    fun update(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.has("id")) {
                jsonObject.getString("id").toIntOrNull()?.let { id = it }
            }
            if (jsonObject.has("name")) {
                name = jsonObject.getString("name")
            }
            if (jsonObject.has("pay_first_min")) {
                pay_first_min = jsonObject.getString("pay_first_min")
            }
            if (jsonObject.has("pay_min_for_start")) {
                pay_min_for_start = jsonObject.getString("pay_min_for_start")
            }
            if (jsonObject.has("pay_in_month")) {
                pay_in_month = jsonObject.getString("pay_in_month")
            }
            if (jsonObject.has("pay_over_click")) {
                pay_over_click = jsonObject.getString("pay_over_click")
            }
            if (jsonObject.has("limit_click_in_year")) {
                jsonObject.getString("limit_click_in_year").toIntOrNull()?.let { limit_click_in_year = it }
            }
            if (jsonObject.has("limit_click_in_month")) {
                jsonObject.getString("limit_click_in_month").toIntOrNull()?.let { limit_click_in_month = it }
            }
            if (jsonObject.has("limit_day")) {
                jsonObject.getString("limit_day").toIntOrNull()?.let { limit_day = it }
            }
            if (jsonObject.has("is_visible")) {
                // Any nonzero integer string means true: "1" or "2" give true and "0" gives false.
                // "true" fails toIntOrNull, so the flag keeps its old value.
                jsonObject.getString("is_visible").toIntOrNull()?.let { is_visible = it != 0 }
            }
            if (jsonObject.has("description")) {
                description = jsonObject.getString("description")
            }
            if (jsonObject.has("is_first_pay")) {
                // Same parsing rule as is_visible.
                jsonObject.getString("is_first_pay").toIntOrNull()?.let { is_first_pay = it != 0 }
            }
        }
    }
}
