/*
 * Collects all wizard answers as plain fields and nested JSON holders, merges them from a
 * JSONObject, compares two instances and writes them back out. update changes only keys that are
 * present, so absent keys keep their earlier values. Nested holders use their own update, equal
 * and getJSON. The zakazchik and the child each have a Person_F_I_O_JSON, a Passport_JSON and a
 * Propiska_JSON.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model.json

import org.json.JSONObject

/**
 * Every field starts at zero, empty text or a fresh nested holder. getJSON sends these values
 * until update or a direct assignment changes them.
 */
class DogovorWizardJSON {
    var id = 0
    var TarifId = 0
    var strBirthday = ""
    var zakazchik_F_I_O = Person_F_I_O_JSON()
    var passport = Passport_JSON()
    var propiska = Propiska_JSON()
    var child_F_I_O = Person_F_I_O_JSON()
    var svidetelstvoRogdeni = Passport_JSON()
    var propiska_child = Propiska_JSON()
    var child_is_my = ""
    var phone = ""
    var sign_key = ""
    var phone_bonus = ""

    /**
     * A null argument leaves everything as it was.
     */
    fun update(jsonObject: JSONObject?) {
        if (jsonObject != null) {
            if (jsonObject.has("id")) {
                // getString coerces numbers, so both 7 and "7" set id to 7. Text that is not an
                // integer, such as "abc" or "7.0", keeps the old id.
                val id_str = jsonObject.getString("id")
                val intValue = id_str.toIntOrNull()
                intValue?.let {
                    id = it
                }
            }
            if (jsonObject.has("TarifId")) {
                // Follows the same rule as id: an unparsable value leaves TarifId unchanged.
                val TarifId_str = jsonObject.getString("TarifId")
                val intValue = TarifId_str.toIntOrNull()
                intValue?.let {
                    TarifId = it
                }
            }
            if (jsonObject.has("strBirthday")) {
                val strBirthday_str = jsonObject.getString("strBirthday")
                strBirthday = strBirthday_str
            }
            if (jsonObject.has("zakazchik_F_I_O")) {
                // getJSONObject throws JSONException when the key holds a non-object value such as
                // null or a string. That stops the merge, so keys after it stay unread while
                // earlier ones are already applied.
                val zakazchik_F_I_O_json = jsonObject.getJSONObject("zakazchik_F_I_O")
                zakazchik_F_I_O.update(zakazchik_F_I_O_json)
            }
            if (jsonObject.has("passport")) {
                val passport_json = jsonObject.getJSONObject("passport")
                passport.update(passport_json)
            }
            if (jsonObject.has("propiska")) {
                val propiska_json = jsonObject.getJSONObject("propiska")
                propiska.update(propiska_json)
            }
            if (jsonObject.has("child_F_I_O")) {
                val child_F_I_O_json = jsonObject.getJSONObject("child_F_I_O")
                child_F_I_O.update(child_F_I_O_json)
            }
            if (jsonObject.has("svidetelstvoRogdeni")) {
                val svidetelstvoRogdeni_json = jsonObject.getJSONObject("svidetelstvoRogdeni")
                svidetelstvoRogdeni.update(svidetelstvoRogdeni_json)
            }
            if (jsonObject.has("propiska_child")) {
                val propiska_child_json = jsonObject.getJSONObject("propiska_child")
                propiska_child.update(propiska_child_json)
            }
            if (jsonObject.has("child_is_my")) {
                val child_is_my_str = jsonObject.getString("child_is_my")
                child_is_my = child_is_my_str
            }
            if (jsonObject.has("phone")) {
                val phone_str = jsonObject.getString("phone")
                phone = phone_str
            }
            if (jsonObject.has("sign_key")) {
                val sign_key_str = jsonObject.getString("sign_key")
                sign_key = sign_key_str
            }
            if (jsonObject.has("phone_bonus")) {
                val phone_bonus_str = jsonObject.getString("phone_bonus")
                phone_bonus = phone_bonus_str
            }
        }
    }

    /**
     * Compares field by field and returns false at the first difference. id and sign_key are not
     * compared, so two drafts that differ only in those count as equal.
     */
    fun equal(d: DogovorWizardJSON) : Boolean{
        if (TarifId != d.TarifId) return false
        if (strBirthday != d.strBirthday) return false
        if (child_is_my != d.child_is_my) return false
        if (phone != d.phone) return false
        if (phone_bonus != d.phone_bonus) return false
        if (!zakazchik_F_I_O.equal(d.zakazchik_F_I_O)) return false
        if (!passport.equal(d.passport)) return false
        if (!propiska.equal(d.propiska)) return false
        if (!child_F_I_O.equal(d.child_F_I_O)) return false
        if (!svidetelstvoRogdeni.equal(d.svidetelstvoRogdeni)) return false
        if (!propiska_child.equal(d.propiska_child)) return false
        return true
    }

    /**
     * Writes every field, including id and sign_key, under the same key names that update reads.
     */
    fun getJSON() : JSONObject {
        val rv = JSONObject()
        rv.put("id",id)
        rv.put("TarifId", TarifId)
        rv.put("strBirthday", strBirthday)
        rv.put("zakazchik_F_I_O", zakazchik_F_I_O.getJSON())
        rv.put("passport", passport.getJSON())
        rv.put("propiska", propiska.getJSON())
        rv.put("child_F_I_O", child_F_I_O.getJSON())
        rv.put("svidetelstvoRogdeni", svidetelstvoRogdeni.getJSON())
        rv.put("propiska_child", propiska_child.getJSON())
        rv.put("child_is_my", child_is_my)
        rv.put("phone", phone)
        rv.put("sign_key", sign_key)
        rv.put("phone_bonus", phone_bonus)
        return rv
    }
}
