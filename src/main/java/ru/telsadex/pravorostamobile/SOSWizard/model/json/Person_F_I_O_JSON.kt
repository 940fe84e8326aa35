/*
 * Holds a last, first and middle name as strings, copied from a Person_F_I_O or left empty,
 * refreshed from a JSONObject by update and written out by getJSON under the same keys. update
 * changes only the keys present in the object, so an object holding only first_name leaves the
 * other two names as they were.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model.json

import org.json.JSONObject
import ru.telsadex.pravorostamobile.SOSWizard.model.Person_F_I_O

class Person_F_I_O_JSON {
    var last_name = ""
    var first_name = ""
    var middl_name = ""

    /**
     * Set only in the constructor; equal compares the three strings and never this reference.
     */
    val person_F_I_O: Person_F_I_O?

    constructor(person_F_I_O: Person_F_I_O? = null) {
        this.person_F_I_O = person_F_I_O
        if (person_F_I_O != null) {
            last_name = person_F_I_O.last_name
            first_name = person_F_I_O.first_name
            middl_name = person_F_I_O.middl_name
        } else {
            last_name = ""
            first_name = ""
            middl_name = ""
        }
    }

    /**
     * A null object leaves every field unchanged.
     */
    fun update(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.has("last_name")) {
                last_name = jsonObject.getString("last_name")
            }
            if (jsonObject.has("first_name")) {
                first_name = jsonObject.getString("first_name")
            }
            if (jsonObject.has("middl_name")) {
                middl_name = jsonObject.getString("middl_name")
            }
        }
    }

    fun equal(d: Person_F_I_O_JSON): Boolean {
        if (last_name != d.last_name) return false
        if (first_name != d.first_name) return false
        if (middl_name != d.middl_name) return false

        return true
    }

    fun getJSON(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("last_name", last_name)
        jsonObject.put("first_name", first_name)
        jsonObject.put("middl_name", middl_name)
        return jsonObject
    }
}
