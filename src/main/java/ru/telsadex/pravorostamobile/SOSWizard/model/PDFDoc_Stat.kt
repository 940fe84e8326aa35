/*
 * Builds a PDF address by asking the login state for its login URL suffix and passing the joined
 * string to a callback.
 */
package ru.telsadex.pravorostamobile.SOSWizard.model

import android.content.Context
import ru.telsadex.pravorostamobile.Login.model.Login_Stat

class PDFDoc_Stat {
    val context : Context
    val loginStat : Login_Stat

    constructor(context: Context, loginStat : Login_Stat) {
        this.context = context
        this.loginStat = loginStat
    }

    /**
     * The login flag is ignored, so onLoad receives url_str followed by url_login whenever
     * getStrLoginURL calls back.
     */
    fun LoadPDF(url_str: String, onLoad: (strPDF: String) -> Unit) {
        loginStat.getStrLoginURL { login: Boolean, url_login: String ->
            onLoad(url_str + url_login)
        }
    }
}
