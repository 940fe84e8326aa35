/*
 * Holds one history record of an object and merges a JSON object into it: pid is parsed from its
 * string form, the text fields are copied as they are, and absent keys keep their previous values.
 */
package ru.telsadex.pravorostamobile.HomeObject.model.json

import org.json.JSONObject

class ObjectHistoryJSON {
    var pid            : Int    = 0
    var cobject        : String = ""
    var ctime          : String = ""
    var ctext          : String = ""

    fun update(jObject: JSONObject?){
        if (jObject != null){
            if (jObject.has("pid")){
                jObject.getString("pid").toIntOrNull()?.let {pid = it}
            }
            if (jObject.has("cobject")){
                cobject = jObject.getString("cobject")
            }
            if (jObject.has("ctime")){
                ctime = jObject.getString("ctime")
            }
            if (jObject.has("ctext")){
                ctext = jObject.getString("ctext")
            }
        }
    }
}
