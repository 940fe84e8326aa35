/*
 * Keeps a person's three name parts as Compose state, with setter functions, a completeness check,
 * a space-joined string and loading from Person_F_I_O_JSON.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.telsadex.pravorostamobile.SOSWizard.model.json.Person_F_I_O_JSON

class Person_F_I_O {
    var last_name by mutableStateOf("")
    var first_name by mutableStateOf("")
    var middl_name by mutableStateOf("")

    fun last_name(newval: String) {
        this.last_name = newval
    }
    fun first_name(newval: String) {
        this.first_name = newval
    }
    fun middl_name(newval: String) {
        this.middl_name = newval
    }

    fun isOk() : Boolean {
        // All three parts must be non-empty, although whitespace-only text still passes.
        return ((this.last_name.length > 0) && (this.first_name.length > 0) && (this.middl_name.length > 0))
    }

    fun getStr() : String {
        // Empty parts leave doubled spaces. For example, "A", "" and "C" give "A  C".
        return this.last_name + " " + this.first_name + " " + this.middl_name
    }

    fun setVal(personFIOJson: Person_F_I_O_JSON) {
        this.last_name = personFIOJson.last_name
        this.first_name = personFIOJson.first_name
        this.middl_name = personFIOJson.middl_name
    }
}
