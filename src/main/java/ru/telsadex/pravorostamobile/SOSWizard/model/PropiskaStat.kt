/*
 * Holds a registration address as Compose state together with an isSameAddress flag. It validates
 * the address, formats it as one line and fills it from Propiska_JSON.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.telsadex.pravorostamobile.SOSWizard.model.json.Propiska_JSON

class PropiskaStat {
    var isSameAddress by mutableStateOf(false)
    var Gorod by mutableStateOf("")
    var Ulica by mutableStateOf("")
    var Dom by mutableStateOf("")
    var Kvartira by mutableStateOf("")

    fun isSameAddress(newval: Boolean) { this.isSameAddress = newval }
    fun Gorod(newval: String) { this.Gorod = newval }
    fun Ulica(newval: String) { this.Ulica = newval }
    fun Dom(newval: String) { this.Dom = newval }
    fun Kvartira(newval: String) { this.Kvartira = newval }

    fun isOk() : Boolean {
        // && binds tighter than ||, so a true isSameAddress passes whatever the fields hold.
        // Otherwise Gorod, Ulica and Dom must be non-empty, while Kvartira is optional.
        return (this.Gorod.length != 0) && (this.Ulica.length != 0) && (this.Dom.length != 0) || (this.isSameAddress)
    }

    fun getStr() : String {
        val str = this.Gorod + ", " + Ulica + ", " + this.Dom
        // The flat part is appended only when Kvartira is non-empty, so the result is "A, B, 5,
        // кв. 12" or "A, B, 5".
        return if (Kvartira.length > 0) {
            str + ", кв. " + this.Kvartira
        } else str
    }

    fun setVal(propiska_JSON: Propiska_JSON) {
        // Loading always clears the flag, so isOk then depends only on the loaded fields.
        this.isSameAddress = false
        this.Gorod = propiska_JSON.Gorod
        this.Ulica = propiska_JSON.Ulica
        this.Dom = propiska_JSON.Dom
        this.Kvartira = propiska_JSON.Kvartira
    }
}
