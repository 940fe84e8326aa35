/*
 * Invoking it writes its fixed index into the shared tab state, which selects that tab.
 */
package ru.telsadex.pravorostamobile.Login.view

import androidx.compose.runtime.MutableState

class LoginScreenTabSelectAction(private val tabIndex: MutableState<Int>, private val index: Int) :
    Function0<Unit> {
    override fun invoke() {
        tabIndex.value = index
    }
}
