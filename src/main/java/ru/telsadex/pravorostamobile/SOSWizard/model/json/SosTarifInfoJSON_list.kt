/*
 * Rebuilds the tariff list from a JSON array. Clearing comes first, so each update replaces the
 * old entries and a null array leaves the list empty.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model.json

import org.json.JSONArray

class SosTarifInfoJSON_list {
    val list = ArrayList<SosTarifInfoJSON>()

    fun update(jsonArray: JSONArray?) {
        list.clear()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val json = SosTarifInfoJSON()
                json.update(jsonArray.getJSONObject(i))
                list.add(json)
            }
        }
    }
}
