/*
 * Fills a composite record from a JSON object holding a key, a tariff record and a click record,
 * each passed to its own update. The three child objects are created once and updated in place, so
 * fields that a later object lacks keep their earlier values.
 */
package ru.telsadex.pravorostamobile.SOS.model.json

import org.json.JSONObject

class SosKeyTarifClickJSON {
    var key: SosKeyJSON = SosKeyJSON()
    var tarif_info: SosTarifInfoJSON = SosTarifInfoJSON()
    var click: SosClickJSON = SosClickJSON()

    fun update(jsonObject:JSONObject?) {
        jsonObject?.let {
            it.run {
                if (has("key")) {
                    try {
                        // getJSONObject throws if the value is not an object, such as a plain
                        // string. The catch below only logs it, so the remaining parts still
                        // update.
                        val ret = getJSONObject("key")
                        key.update(ret)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                if (has("tarif_info")) {
                    try {
                        val ret = getJSONObject("tarif_info")
                        tarif_info.update(ret)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                if (has("click")) {
                    try {
                        val ret = getJSONObject("click")
                        click.update(ret)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }
}
