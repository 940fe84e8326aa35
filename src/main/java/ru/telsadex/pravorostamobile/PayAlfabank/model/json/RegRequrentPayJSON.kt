/*
 * Gathers the fields for registering a recurring payment and serialises them into a flat JSON
 * object with five string keys.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.model.json

import org.json.JSONObject

class RegRequrentPayJSON(val _client_id : String,
                         val _dogovor : String,
                         val _inn : String,
                         val _amount : String,
                         val _auto_amount : String) {

    var client_id : String = _client_id
    var dogovor : String = _dogovor
    var inn : String = _inn
    var amount : String = _amount
    var auto_amount : String = _auto_amount

    /**
     * Builds a new object on each call from the current mutable fields, not the constructor
     * values, so later reassignments show up in the output.
     */
    fun getJSON() : JSONObject {
        var j = JSONObject()

        j.put("client_id", client_id)
        j.put("dogovor", dogovor)
        j.put("inn", inn)
        j.put("amount", amount)
        j.put("auto_amount", auto_amount)

        return j
    }
}
