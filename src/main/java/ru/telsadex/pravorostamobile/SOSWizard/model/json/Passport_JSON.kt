/*
 * Holds three passport strings, filled from a PassportStat by the constructor or from a JSONObject
 * by update, then compared with equal and written out by getJSON. getJSON always writes all three
 * keys and update reads the same keys, so passing one instance's getJSON output to another's
 * update makes equal return true.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model.json

import org.json.JSONObject
import ru.telsadex.pravorostamobile.Global.func.convertDateToStrDateAPI
import ru.telsadex.pravorostamobile.SOSWizard.model.PassportStat

class Passport_JSON {
    var SeriyaNomer = ""
    var DateVidachi = ""
    var KemVidano = ""

    /**
     * Kept as passed to the constructor; update never touches it and equal does not compare it.
     */
    val passportStat: PassportStat?

    fun update(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.has("SeriyaNomer")) {
                SeriyaNomer = jsonObject.getString("SeriyaNomer")
            }
            if (jsonObject.has("DateVidachi")) {
                DateVidachi = jsonObject.getString("DateVidachi")
            }
            if (jsonObject.has("KemVidano")) {
                KemVidano = jsonObject.getString("KemVidano")
            }
        }
    }

    fun equal(d: Passport_JSON): Boolean {
        if (SeriyaNomer != d.SeriyaNomer) return false
        if (DateVidachi != d.DateVidachi) return false
        if (KemVidano != d.KemVidano) return false

        return true
    }

    constructor(passportStat: PassportStat? = null) {
        this.passportStat = passportStat
        if (passportStat != null) {
            SeriyaNomer = passportStat.SeriyaNomer
            // The field holds the converted text, and that is what equal compares and getJSON
            // writes.
            DateVidachi = convertDateToStrDateAPI(passportStat.DateVidachi)
            KemVidano = passportStat.KemVidano
        } else {
            SeriyaNomer = ""
            DateVidachi = ""
            KemVidano = ""
        }
    }

    fun getJSON(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("SeriyaNomer", SeriyaNomer)
        jsonObject.put("DateVidachi", DateVidachi)
        jsonObject.put("KemVidano", KemVidano)
        return jsonObject
    }

}
