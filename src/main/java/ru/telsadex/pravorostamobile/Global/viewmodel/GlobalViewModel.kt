/*
 * Builds one instance of each feature view model from a single GlobalClass and wires them
 * together, so every screen that reads them through this holder shares the same objects. Property
 * initializers run top to bottom. loginViewModel comes first because every later view model
 * receives it. payViewModel and userViewModel are declared above sosViewModel and
 * sosWizardViewModel so they are already initialized when passed in. Reordering these lines could
 * hand a dependency over before it is set.
 */
package ru.telsadex.pravorostamobile.Global.viewmodel

import androidx.lifecycle.ViewModel
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.HomeObject.viewmodel.HomeViewModel
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.Notification.viewmodel.NotificationViewModel
import ru.telsadex.pravorostamobile.PayAlfabank.viewmodel.PayAlfabankViewModel
import ru.telsadex.pravorostamobile.SOS.viewmodel.SosViewModel
import ru.telsadex.pravorostamobile.SOSWizard.viewmodel.SOSWizardViewModel
import ru.telsadex.pravorostamobile.User.viewmodel.UserViewModel

class GlobalViewModel (
    val globalClass: GlobalClass
):ViewModel(){
    val loginViewModel = LoginViewModel(globalClass)
    val payViewModel = PayAlfabankViewModel(globalClass, loginViewModel)
    val homeViewModel = HomeViewModel(globalClass, loginViewModel)
    val userViewModel = UserViewModel(globalClass, loginViewModel)
    val sosViewModel = SosViewModel(globalClass, loginViewModel, userViewModel, payViewModel)
    val sosWizardViewModel = SOSWizardViewModel(globalClass, loginViewModel, userViewModel)
    val notificationViewModel = NotificationViewModel(globalClass, loginViewModel)

}
