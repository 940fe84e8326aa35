/*
 * Builds one Login_Stat from the context and passes that same instance to each of the seven other
 * *_Stat objects it creates, so they all share it. Only the pay object is private, and it is read
 * through getPayStat.
 */
package ru.telsadex.pravorostamobile.Global.model

import android.content.Context
import ru.telsadex.pravorostamobile.HomeObject.model.Home_Stat
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.Notification.model.Notification_Stat
import ru.telsadex.pravorostamobile.PayAlfabank.model.PayAlfabank_Stat
import ru.telsadex.pravorostamobile.SOS.model.Sos_Stat
import ru.telsadex.pravorostamobile.SOSWizard.model.PDFDoc_Stat
import ru.telsadex.pravorostamobile.SOSWizard.model.SOSWizard_Stat
import ru.telsadex.pravorostamobile.User.model.User_Stat

class GlobalClass (val context: Context) {
    /**
     * Must stay declared first, because property initializers run top to bottom and every later
     * one reads it.
     */
    val loginStat = Login_Stat(context)
    val pdfDocStat = PDFDoc_Stat(context, loginStat)
    val user_Stat = User_Stat(context, loginStat)
    private val payStat = PayAlfabank_Stat(context, loginStat); fun getPayStat() = payStat
    val homeStat = Home_Stat(context, loginStat)
    val sosStat = Sos_Stat(context, loginStat)
    val sosWizardStat = SOSWizard_Stat(context, loginStat)
    val notificationStat = Notification_Stat(context, loginStat)
}
