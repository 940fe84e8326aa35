/*
 * Callback object that, when invoked, asks the login view model to toggle password visibility.
 */
package ru.telsadex.pravorostamobile.Login.view

import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

class LoginScreenPasswordVisibilityAction(private val globalViewModel: GlobalViewModel) :
    Function0<Unit> {
    override fun invoke() {
        globalViewModel.loginViewModel.tgl_passwordVisible()
    }
}
