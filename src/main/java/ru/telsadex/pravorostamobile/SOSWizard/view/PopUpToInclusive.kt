/*
 * Marks a popUpTo call inclusive, so its target route is popped too.
 */
package ru.telsadex.pravorostamobile.SOSWizard.view

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpToBuilder: PopUpToBuilder) {
        popUpToBuilder.inclusive = true
    }
}
