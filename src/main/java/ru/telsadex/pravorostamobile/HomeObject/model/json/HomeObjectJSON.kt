/*
 * Holds one home object parsed from server JSON and merges new JSON into it in place. update reads
 * each known key as a string, converts the numeric and boolean fields, and keeps the old value
 * when a key is absent or does not parse. It passes the "tsensor" array to the nested sensor list,
 * which replaces its contents.
 */
package ru.telsadex.pravorostamobile.HomeObject.model.json

import org.json.JSONObject

class HomeObjectJSON {
    var pid            : Int  = 0
    var cid            : Int  = 0
    var csubid         : Int  = 0
    var cobject        : String               = ""
    var caddress       : String               = ""
    var csensormask    : String               = ""
    var is_push_mess   : Boolean              = false
    var cprotection    : Boolean              = false

    var tsensor : HomeObjectSensorJSON_list = HomeObjectSensorJSON_list()

    fun update(jObject: JSONObject?){
        if (jObject != null){
            if (jObject.has("pid")){
                // A value such as "12" sets 12, while "12.5" or "" gives null and the previous pid
                // stays.
                jObject.getString("pid").toIntOrNull()?.let {pid = it}
            }
            if (jObject.has("cid")){
                jObject.getString("cid").toIntOrNull()?.let {cid = it}
            }
            if (jObject.has("csubid")){
                jObject.getString("csubid").toIntOrNull()?.let {csubid = it}
            }
            if (jObject.has("cobject")){
                cobject = jObject.getString("cobject")
            }
            if (jObject.has("caddress")){
                caddress = jObject.getString("caddress")
            }
            if (jObject.has("csensormask")){
                csensormask = jObject.getString("csensormask")
            }
            if (jObject.has("is_push_mess")){
                // toBooleanStrictOrNull accepts only exact "true" or "false", so "1" or "True"
                // leaves the flag unchanged.
                jObject.getString("is_push_mess").toBooleanStrictOrNull()?.let {is_push_mess = it}
            }
            if (jObject.has("cprotection")){
                jObject.getString("cprotection").toBooleanStrictOrNull()?.let {cprotection = it}
            }
            if (jObject.has("tsensor")){
                val jArray = jObject.getJSONArray("tsensor")
                tsensor.update(jArray)
            }
        }
    }
}
