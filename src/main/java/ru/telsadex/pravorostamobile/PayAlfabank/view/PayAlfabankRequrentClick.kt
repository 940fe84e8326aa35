/*
 * Acts as a no-argument click handler that shares the warning flag's MutableState with its caller.
 * Clearing the flag before navigating means the warning is hidden wherever that state is read.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.view

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

// Прячет предупреждение и переходит на экран рекрурентного платежа `pay_alfabank_requrent`.
private class PayAlfabankRequrentClick(
    private val navController: NavHostController,
    private val isRequrentWarningVisible: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        isRequrentWarningVisible.value = false
        navController.navigate("pay_alfabank_requrent")
    }
}
