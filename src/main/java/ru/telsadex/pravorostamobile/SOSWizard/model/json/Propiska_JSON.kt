/*
 * Holds four strings, Gorod, Ulica, Dom and Kvartira, copied from a PropiskaStat or left empty,
 * and moves them to and from a JSONObject using the field names as keys. update skips absent keys,
 * equal checks the four strings in order and stops at the first difference, and getJSON writes
 * every key even when its value is empty.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model.json

import org.json.JSONObject
import ru.telsadex.pravorostamobile.SOSWizard.model.PropiskaStat

class Propiska_JSON {
    var Gorod = ""
    var Ulica = ""
    var Dom = ""
    var Kvartira = ""

    /**
     * Set once in the constructor; later changes to the four strings are not written back to it.
     */
    val propiskaStat: PropiskaStat?

    fun update(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.has("Gorod")) {
                Gorod = jsonObject.getString("Gorod")
            }
            if (jsonObject.has("Ulica")) {
                Ulica = jsonObject.getString("Ulica")
            }
            if (jsonObject.has("Dom")) {
                Dom = jsonObject.getString("Dom")
            }
            if (jsonObject.has("Kvartira")) {
                Kvartira = jsonObject.getString("Kvartira")
            }
        }
    }

    fun equal(d: Propiska_JSON): Boolean {
        if (Gorod != d.Gorod) return false
        if (Ulica != d.Ulica) return false
        if (Dom != d.Dom) return false
        if (Kvartira != d.Kvartira) return false

        return true
    }

    constructor(propiskaStat: PropiskaStat? = null) {
        this.propiskaStat = propiskaStat
        if (propiskaStat != null) {
            Gorod = propiskaStat.Gorod
            Ulica = propiskaStat.Ulica
            Dom = propiskaStat.Dom
            Kvartira = propiskaStat.Kvartira
        } else {
            Gorod = ""
            Ulica = ""
            Dom = ""
            Kvartira = ""
        }
    }

    fun getJSON(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("Gorod", Gorod)
        jsonObject.put("Ulica", Ulica)
        jsonObject.put("Dom", Dom)
        jsonObject.put("Kvartira", Kvartira)
        return jsonObject
    }
}
