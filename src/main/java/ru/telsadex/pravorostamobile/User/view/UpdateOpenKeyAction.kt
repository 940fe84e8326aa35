/*
 * Callable that runs loginViewModel.updateOpenKey on the shared GlobalViewModel when invoked.
 */
package ru.telsadex.pravorostamobile.User.view

import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

class UpdateOpenKeyAction(private val globalViewModel: GlobalViewModel) : () -> Unit {
    override fun invoke() {
        globalViewModel.loginViewModel.updateOpenKey()
    }
}
