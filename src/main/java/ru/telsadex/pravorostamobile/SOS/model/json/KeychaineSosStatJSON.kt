/*
 * Keeps a four-field status record that round-trips through JSON under the same key names. update
 * overwrites only the fields whose keys are present, so a partial object leaves the rest as they
 * were, and a null object changes nothing. json() writes all four fields, isEqual compares them
 * one by one and copy takes all four from another instance, so a new field has to be added to each
 * of these methods.
 */
package ru.telsadex.pravorostamobile.SOS.model.json

import org.json.JSONObject

class KeychaineSosStatJSON {
    var strDisplayStat: String = ""
    var cnt_free_click: Int = 2
    var strDogovorBalance: String = "0"

    var isActiveIn1c = false

    fun update(jsonObject:JSONObject?) {
        jsonObject?.let {
            it.run {
                if (has("strDisplayStat")) {
                    strDisplayStat = getString("strDisplayStat")
                }
                if (has("cnt_free_click")) {
                    // getInt also accepts a numeric string such as "3"; any other value throws
                    // JSONException out of update, and the keys after it are then not read.
                    cnt_free_click = getInt("cnt_free_click")
                }
                if (has("strDogovorBalance")) {
                    strDogovorBalance = getString("strDogovorBalance")
                }
                if (has("isActiveIn1c")) {
                    isActiveIn1c = getBoolean("isActiveIn1c")
                }
            }
        }
    }

    fun json(): JSONObject{
        return JSONObject().apply {
            put("strDisplayStat", strDisplayStat)
            put("cnt_free_click", cnt_free_click)
            put("strDogovorBalance", strDogovorBalance)
            put("isActiveIn1c", isActiveIn1c)
        }
    }

    fun isEqual(v: KeychaineSosStatJSON): Boolean{
        run {
            if (strDisplayStat != v.strDisplayStat) {
                return false
            }
            if (cnt_free_click != v.cnt_free_click) {
                return false
            }
            if (strDogovorBalance != v.strDogovorBalance) {
                return false
            }
            if (isActiveIn1c != v.isActiveIn1c) {
                return false
            }
        }
        return true
    }

    fun copy(v: KeychaineSosStatJSON){
        strDisplayStat = v.strDisplayStat
        cnt_free_click = v.cnt_free_click
        strDogovorBalance = v.strDogovorBalance
        isActiveIn1c = v.isActiveIn1c
    }
}
