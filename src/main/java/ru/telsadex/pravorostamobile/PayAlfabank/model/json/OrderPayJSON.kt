/*
 * Holds one payable order record read from a JSON object: contract, organisation, user and account
 * fields kept as text, plus three boolean flags. Callers create an instance with defaults and then
 * call update, which copies only the keys present in the object, so repeated calls merge onto
 * earlier values rather than reset them. OrderPayJSON_list builds one instance per array element
 * this way. No method here writes JSON back out.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.model.json

import org.json.JSONObject

class OrderPayJSON {

    /**
     * Not read by update, so it stays 0 unless a caller assigns it directly.
     */
    var id : Int = 0

    /**
     * All string fields default to the empty string, so an empty value can mean either never
     * supplied or supplied as empty.
     */
    var dogovor_id          : String = ""
    var organizaciya_id     : String = ""
    var user_id             : String = ""
    var name                : String = ""
    var dogovor             : String = ""
    var organizaciya        : String = ""
    var dolg                : String = ""
    var avans               : String = ""
    var abonent_pay         : String = ""
    var licevoy_schet       : String = ""
    var balance             : String = ""
    var guid                : String = ""
    var object_guid         : String = ""
    var object_key          : String = ""

    var is_sos : Boolean = false
    var is_RegularPayActive : Boolean = false
    var requrent_pay_en : Boolean = false

    var requrent_pay_message : String = ""

    /**
     * A null argument leaves every field untouched, and an absent key keeps the field's current
     * value, so an object holding only "balance" changes balance alone.
     */
    fun update(jsonObject : JSONObject?) {

        if (jsonObject == null) return

        // Scratch holder reused for each string key; no value in it carries meaning from one field
        // to the next.
        var str : String = ""

        if (jsonObject.has("dogovor_id")) {
            str = jsonObject.getString("dogovor_id")
            dogovor_id = str
        }

        if (jsonObject.has("organizaciya_id")) {
            str = jsonObject.getString("organizaciya_id")
            organizaciya_id = str
        }

        if (jsonObject.has("user_id")) {
            str = jsonObject.getString("user_id")
            user_id = str
        }

        if (jsonObject.has("name")) {
            str = jsonObject.getString("name")
            name = str
        }

        if (jsonObject.has("dogovor")) {
            str = jsonObject.getString("dogovor")
            dogovor = str
        }

        if (jsonObject.has("organizaciya")) {
            str = jsonObject.getString("organizaciya")
            organizaciya = str
        }

        if (jsonObject.has("dolg")) {
            str = jsonObject.getString("dolg")
            dolg = str
        }

        if (jsonObject.has("avans")) {
            str = jsonObject.getString("avans")
            avans = str
        }

        if (jsonObject.has("abonent_pay")) {
            str = jsonObject.getString("abonent_pay")
            abonent_pay = str
        }

        if (jsonObject.has("licevoy_schet")) {
            str = jsonObject.getString("licevoy_schet")
            licevoy_schet = str
        }

        if (jsonObject.has("balance")) {
            str = jsonObject.getString("balance")
            balance = str
        }

        // getBoolean throws JSONException when the key holds something org.json cannot read as a
        // boolean, which aborts update with the earlier fields already assigned and the later ones
        // unchanged.
        if (jsonObject.has("is_sos")) {
            is_sos = jsonObject.getBoolean("is_sos")
        }

        if (jsonObject.has("is_RegularPayActive")) {
            is_RegularPayActive = jsonObject.getBoolean("is_RegularPayActive")
        }

        if (jsonObject.has("guid")) {
            str = jsonObject.getString("guid")
            guid = str
        }

        if (jsonObject.has("object_guid")) {
            str = jsonObject.getString("object_guid")
            object_guid = str
        }

        if (jsonObject.has("object_key")) {
            str = jsonObject.getString("object_key")
            object_key = str
        }

        if (jsonObject.has("requrent_pay_en")) {
            requrent_pay_en = jsonObject.getBoolean("requrent_pay_en")
        }

        if (jsonObject.has("requrent_pay_message")) {
            str = jsonObject.getString("requrent_pay_message")
            requrent_pay_message = str
        }
    }

}
