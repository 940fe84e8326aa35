/*
 * Callback that does nothing when invoked, for places that require an action.
 */
package ru.telsadex.pravorostamobile.Login.view

object RegistredScreenNoOpAction : Function0<Unit> {
    override fun invoke() = Unit
}
