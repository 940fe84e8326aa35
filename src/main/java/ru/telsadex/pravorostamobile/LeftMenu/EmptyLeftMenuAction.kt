/*
 * Provides a shared no-argument callback that does nothing when invoked.
 */
package ru.telsadex.pravorostamobile.LeftMenu

internal object EmptyLeftMenuAction : () -> Unit {
	override fun invoke() { /* no-op */ }
}
