/*
 * Hides the warning block when invoked as a no-argument callback, by setting the shared visibility
 * flag to false.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.view

import androidx.compose.runtime.MutableState

private class PayAlfabankHideWarning(
    // Флаг для отображения блока предупреждения.
    private val isRequrentWarningVisible: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        isRequrentWarningVisible.value = false
    }
}
