/*
 * Holds passport fields as Compose state so edits redraw the UI, checks them for completeness,
 * renders them as one line and loads them from Passport_JSON. Dates use the yyyy-MM-dd pattern
 * both when formatting and when parsing.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.telsadex.pravorostamobile.SOSWizard.model.json.Passport_JSON
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PassportStat {
    var SeriyaNomer by mutableStateOf("")
    var DateVidachi : Date by mutableStateOf(Date())
    var KemVidano by mutableStateOf("")

    fun SeriyaNomer(newval: String) { this.SeriyaNomer = newval }
    fun DateVidachi(newval: Date) { this.DateVidachi = newval }
    fun KemVidano(newval: String) { this.KemVidano = newval }

    fun isOk() : Boolean {
        // The issue date must lie at least one whole hour in the past, because the millisecond
        // difference divided by 3,600,000 truncates. A date 30 minutes ago gives 0 and fails, and
        // a future date gives a negative value and fails.
        return (SeriyaNomer.length>0) && (KemVidano.length > 0) && ((Date().time - DateVidachi.time)/(60*60*1000) > 0)
    }

    fun getDateStr() : String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return sdf.format(DateVidachi)
    }

    fun getStr() : String {
        val str_date = getDateStr()
        return SeriyaNomer + " " + str_date + " " + KemVidano
    }

    fun setVal(passportJson: Passport_JSON) {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // parse throws on text that does not match yyyy-MM-dd. Parsing runs before any assignment,
        // so a failure leaves all three fields unchanged.
        val date = sdf.parse(passportJson.DateVidachi)!!
        this.SeriyaNomer = passportJson.SeriyaNomer
        this.DateVidachi = date
        this.KemVidano = passportJson.KemVidano
    }
}
