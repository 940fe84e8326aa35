/*
 * Holds one sensor entry and fills it from a JSON object, leaving any field whose key is missing
 * or whose value does not parse at its prior value.
 */
package ru.telsadex.pravorostamobile.HomeObject.model.json

import org.json.JSONObject

class HomeObjectSensorJSON {
    var cnum        : Int  = 0
    var ctype       : String = ""
    var cdescription: String = ""
    var cprotected  : Boolean              = false

    fun update(jObject: JSONObject?){
        if (jObject != null){
            if (jObject.has("cnum")){
                jObject.getString("cnum").toIntOrNull()?.let { cnum = it }
            }
            if (jObject.has("ctype")){
                ctype = jObject.getString("ctype")
            }
            if (jObject.has("cdescription")){
                cdescription = jObject.getString("cdescription")
                // The literal text "null" becomes an empty description.
                if (cdescription == "null") cdescription = ""
            }
            if (jObject.has("cprotected")){
                jObject.getString("cprotected").toBooleanStrictOrNull()?.let {cprotected = it}
            }
        }
    }
}
